/*
 * Receives a loaded forecast, a load failure, or a list of cities from a loader.
 */
package com.garrotor.droid.lockerroom.v2.wsiweather;

import java.util.List;

public interface WsiForecastLoadListener {

	public void finished(WsiForecast forecast);


	public void failed(Exception ex);


	public void retrievedCities(List<WsiForecastCity> cities);
}
