package com.garrotor.droid.lockerroom.v2.wdt;

import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherData;

/**
 * A failed forecast download. It carries the last cached forecast, if any, and the time that
 * forecast was stored, so callers can keep showing it.
 */
public class WDTException extends Exception {

    private final WDTWeatherData lastWeatherData;
    private final long timestamp;

    public WDTException(String message, WDTWeatherData lastWeatherData, long timestamp) {
        super(message);
        this.lastWeatherData = lastWeatherData;
        this.timestamp = timestamp;
    }

    public WDTWeatherData getLastWeatherData() {
        return lastWeatherData;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
