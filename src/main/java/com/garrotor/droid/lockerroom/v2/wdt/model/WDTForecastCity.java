/*
 * Mutable holder for one forecast city: a display name, a city name, a state abbreviation and a
 * coordinate pair kept as two primitive doubles.
 */
package com.garrotor.droid.lockerroom.v2.wdt.model;

import com.google.android.gms.maps.model.LatLng;

public class WDTForecastCity {

	private double lat;
    private double lng;
    private String displayName;
    private String cityName;
    private String stateAbbr;

	public String getCityName() {
		return cityName;
	}

	public String getDisplayName() {
		return displayName;
	}


	public String getStateAbbr() {
		return stateAbbr;
	}

	/**
	 * Builds a new LatLng on every call, so this never returns null; until setLatLng runs it
	 * reports 0.0, 0.0.
	 */
	public LatLng getLatLng() {
		return new LatLng(lat,lng);
	}

    public void setCityName(final String name) {
        this.cityName = name;
    }

    public void setDisplayName(final String name) {
        this.displayName = name;
    }

    public void setStateAbbr(final String abbr) {
        this.stateAbbr = abbr;
    }

    public void setLatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
