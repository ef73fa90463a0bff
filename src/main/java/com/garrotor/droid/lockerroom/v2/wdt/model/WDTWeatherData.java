/*
 * Aggregates one fetch result: ordered lists of hourly and daily forecast entries, an optional
 * current-conditions record, the location and the units string. Entries are appended in call order
 * and read back by index or as whole lists. The static isEmpty overloads test raw values against
 * the sentinels that mark missing data.
 */
package com.garrotor.droid.lockerroom.v2.wdt.model;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The weather data fetched for the chosen location
 */
public class WDTWeatherData {

    /**
     * Both lists start empty rather than null, so sizes and lookups work before anything is added.
     */
    private List<WDTWeatherDataHourly> hourlyForecasts = new ArrayList<>();
	private List<WDTWeatherDataDaily> dailyForecasts = new ArrayList<>();
    private String units;
    private WDTWeatherDataCurrent wdtCurrentForecast;
    private WDTWeatherLocation location;

	public void addHourlyForecast(WDTWeatherDataHourly wdtWeatherDataHourly) {
		hourlyForecasts.add(wdtWeatherDataHourly);
	}
	
	public void addDailyForecast(WDTWeatherDataDaily wdtWeatherDataDaily) {
		dailyForecasts.add(wdtWeatherDataDaily);
	}
	
	public int getHourlyForecastSize() {
		return hourlyForecasts.size();
	}
	public int getDailyForecastSize() {
		return dailyForecasts.size();
	}
	
	/**
	 * Out-of-range positions return null instead of throwing; with three entries, pos 3 or -1
	 * yields null.
	 */
	public WDTWeatherDataHourly getHourlyForecastItem(int pos) {
		if (pos >= 0 && pos < hourlyForecasts.size())
			return hourlyForecasts.get(pos);
		else
			return null;
	}
	
	public WDTWeatherDataDaily getDailyForecastItem(int pos) {
		if (pos >= 0 && pos < dailyForecasts.size())
			return dailyForecasts.get(pos);
		else
			return null;
	}

    /**
     * Returns the backing list itself, so changes made through it show up in this object.
     */
    public List<WDTWeatherDataDaily> getDailyForecast() {
        return dailyForecasts;
    }

	public List<WDTWeatherDataHourly> getHourlyForecast() {
		return hourlyForecasts;
	}

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    @Nullable
    public WDTWeatherLocation getLocation() {
        return location;
    }

    public void setLocation(WDTWeatherLocation location) {
        this.location = location;
    }

    @Nullable
    public WDTWeatherDataCurrent getWdtCurrentForecast() {
        return wdtCurrentForecast;
    }

    public void setWdtCurrentForecast(WDTWeatherDataCurrent wdtCurrentForecast) {
        this.wdtCurrentForecast = wdtCurrentForecast;
    }

    // -999 / -999.9 mark missing values
    public static boolean isEmpty(String value) {
        // Also treats null, "" and the literal "null" as empty; the string "-999.9" is not
        // matched.
        return (value == null || value.isEmpty() || value.equals("null") || value.equals(String.valueOf(-999)));
    }

    public static boolean isEmpty(int value) {
        return (value == -999);
    }

    public static boolean isEmpty(double value) {
        return (value == -999.9 || value == -999.0);
    }

}
