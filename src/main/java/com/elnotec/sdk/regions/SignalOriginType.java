package com.elnotec.sdk.regions;

import android.support.annotation.Nullable;

import java.util.Locale;

public enum SignalOriginType {
    BEACON, GEOFENCE, WIFI, PLACE;

    /**
     * Reads an "origin_type" value in any case; unknown values give null.
     */
    @Nullable
    public static SignalOriginType parse(@Nullable String value) {
        if (value == null) {
            return null;
        }
        try {
            return valueOf(value.toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
