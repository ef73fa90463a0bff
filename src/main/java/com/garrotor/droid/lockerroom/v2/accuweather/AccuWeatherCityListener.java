package com.garrotor.droid.lockerroom.v2.accuweather;

import java.util.List;

/**
 * Callbacks for AccuWeatherDownloader.loadWeatherCities, posted on the thread whose Looper the
 * downloader's Handler was bound to.
 */
public interface AccuWeatherCityListener {

    /**
     * The callback method to be invoked when cities are received.
     *
     * @param cities The list of received cities that matched the search. Never null.
     */
    void onWeatherCityReceived(List<AccuWeatherCity> cities);

    /**
     * The callback method to be invoked when cities download has failed.
     *
     * @param failureCause The exception responsible for the download failure.
     */
    void onWeatherCityFailed(Exception failureCause);
}
