package com.garrotor.droid.lockerroom.v2.accuweather;

/**
 * Listener class for notifing the situation of weather data download for a specific location.
 * Methods of this interface should be invoked on UI thread.
 */
public interface AccuWeatherDataListener {

    /**
     * The callback method to be invoked when new weather information is received.
     *
     * @param data The weather data received for the required location.
     */
    void onWeatherDataReceieved(AccuWeatherData data);


    /**
     * The callback method to be invoked when the data download has failed.
     *
     * @param failureCause The exception responsible for the download failure.
     */
    void onWeatherDataFailed(Exception failureCause);
}
