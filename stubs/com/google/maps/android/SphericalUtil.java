/* Stand-in for android-maps-utils' SphericalUtil (its AAR needs play-services-maps, not served): working replacement, real spherical maths. */
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

public final class SphericalUtil {
    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS = 6371009.0;

    private SphericalUtil() {
    }

    /**
     * The point reached by going distance metres from from along the great circle that starts at
     * heading degrees clockwise from north.
     */
    public static LatLng computeOffset(LatLng from, double distance, double heading) {
        double delta = distance / EARTH_RADIUS;
        double theta = Math.toRadians(heading);
        double phi1 = Math.toRadians(from.latitude);
        double lambda1 = Math.toRadians(from.longitude);
        double sinPhi2 = Math.sin(phi1) * Math.cos(delta) + Math.cos(phi1) * Math.sin(delta) * Math.cos(theta);
        double phi2 = Math.asin(sinPhi2);
        double lambda2 = lambda1 + Math.atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(phi1),
                Math.cos(delta) - Math.sin(phi1) * sinPhi2);
        return new LatLng(Math.toDegrees(phi2), Math.toDegrees(lambda2));
    }
}
