package com.elnotec.sdk.location;

/**
 * Location at the time of an event, as carried by ROXEventInfo.
 */
public final class LocationFix {
    public final double latitude;
    public final double longitude;
    public final float accuracy;

    public LocationFix(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }
}
