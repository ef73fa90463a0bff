package com.garrotor.advert.payload;

/**
 * Contains advertising id, advertising source and whether limit ad tracking is enabled.
 */
public class AdvertisingIdInfo {

    /**
     * Whether limit ad tracking is enabled.
     */
    public boolean latEnabled;

    /**
     * Advertising Id.
     */
    public String deviceId;

    /**
     * Source of Advertising Id.
     */
    public String source;

    /**
     * Formats all three fields in declaration order. Null strings print as "null".
     */
    @Override
    public String toString() {
        return String.format("latEnabled: %b, deviceId: %s, source: %s", latEnabled, deviceId, source);
    }
}
