/* Plain stand-in for Places autocomplete (play-services-places, GeoDataApi era; not served): no places service here, so every search finds nothing. */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    LatLng getLatLng();
}
