package com.belronor.android.framework.utils;

import com.google.android.gms.maps.model.LatLng;

public final class WSIMapMercatorProjectionUtils {

    private static final double EARTH_RADIUS_METERS = 6378137.0;

    private WSIMapMercatorProjectionUtils() {
    }

    /**
     * The point lying the given meters north (latitude offset) and east (longitude offset) of the
     * origin; negative offsets go south and west.
     */
    public static LatLng getDistancedGeoPointByMetersOffset(final LatLng origin, final double latitudeOffsetMeters,
            final double longitudeOffsetMeters) {
        final double dLat = Math.toDegrees(latitudeOffsetMeters / EARTH_RADIUS_METERS);
        final double dLng = Math.toDegrees(longitudeOffsetMeters
                / (EARTH_RADIUS_METERS * Math.cos(Math.toRadians(origin.latitude))));
        return new LatLng(origin.latitude + dLat, origin.longitude + dLng);
    }

    public static double longitudeToX(final double longitude, final double worldWidth) {
        return (longitude + 180.0) / 360.0 * worldWidth;
    }

    public static double latitudeToY(final double latitude, final double worldWidth) {
        final double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldWidth;
    }
}
