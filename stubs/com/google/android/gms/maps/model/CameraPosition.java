/* Plain stand-in for Google Maps (play-services-maps, not served for the support library): a map that keeps the camera it is given and renders nothing. */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
