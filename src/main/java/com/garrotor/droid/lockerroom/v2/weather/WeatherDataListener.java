/*
 * Callback for weather data that has loaded or failed.
 */
package com.garrotor.droid.lockerroom.v2.weather;

public interface WeatherDataListener {
    void onWeatherDataReady();

    void onWeatherDataFailed(Exception ex);
}
