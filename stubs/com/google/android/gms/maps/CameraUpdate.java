/* Plain stand-in for Google Maps (play-services-maps, not served for the support library): a map that keeps the camera it is given and renders nothing. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: to a point at a zoom, or to the centre of bounds (the zoom is kept: nothing is laid out to fit). */
public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = null;
    }

    CameraUpdate(LatLngBounds bounds) {
        this.target = null;
        this.zoom = 0f;
        this.bounds = bounds;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (bounds == null) {
            return new CameraPosition(target, zoom);
        }
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        double lng = sw.longitude <= ne.longitude
                ? (sw.longitude + ne.longitude) / 2
                : (sw.longitude + ne.longitude + 360.0) / 2;
        return new CameraPosition(new LatLng((sw.latitude + ne.latitude) / 2, lng), current.zoom);
    }
}
