/*
 * Receives a weather fetch result: parsed data on success, otherwise the failure.
 */
package com.garrotor.droid.lockerroom.v2.wdt;

import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherData;

public interface WDTWeatherDataListener {

    void onSuccess(WDTWeatherData weatherData);
    void onFailed(WDTException exception);

}
