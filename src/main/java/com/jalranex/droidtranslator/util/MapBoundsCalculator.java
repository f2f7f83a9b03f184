package com.jalranex.droidtranslator.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

public class MapBoundsCalculator {

    /**
     * Create {@link LatLngBounds} around given {@link LatLng} with given radius
     *
     * @param latLng       center of the bounds
     * @param radiusMeters distance from the center to each side of the bounds
     * @return bounds around the given point
     */
    public static LatLngBounds boundsAround(LatLng latLng, double radiusMeters) {
        // sqrt(2) * radiusMeters is the half-diagonal of a square whose sides lie radiusMeters
        // from the center; 1000 m gives about 1414 m. Bearings 225 and 45 point in opposite
        // diagonal directions.
        LatLng southwest = SphericalUtil.computeOffset(latLng, StrictMath.sqrt(2) * radiusMeters, 180 + 45);
        LatLng northeast = SphericalUtil.computeOffset(latLng, StrictMath.sqrt(2) * radiusMeters, 45);
        return new LatLngBounds(southwest, northeast);
    }

}
