/*
 * Wraps a WDTForecastCity with an integer view type and exposes the city's fields under location
 * names. Every getter and setter delegates to the wrapped city, so a location and the city it was
 * built from share state. The two Context constructors take the display name from string resources
 * for view types 1 and 2. equals and hashCode key on the view type. Name, display name and country
 * only have to match when both sides have them.
 */
package com.garrotor.droid.lockerroom.v2.wdt.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.garrotor.droid.lockerroom.R;

public class WDTLocation {

    /**
     * Every accessor dereferences this, so a null city passed to a constructor causes a
     * NullPointerException on first use.
     */
    private WDTForecastCity city;
    private int viewType = 0;

    /**
     * Creates an empty city; for any view type other than 1 or 2 the display name stays null.
     */
    public WDTLocation(final Context context, final int viewType) {
        this.viewType = viewType;
        this.city = new WDTForecastCity();
        switch (this.viewType) {
            case 1:
                this.city.setDisplayName(context.getResources().getString(R.string.wdt_location_gps));
                break;
            case 2:
                this.city.setDisplayName(context.getResources().getString(R.string.wdt_add_location));
                break;

        }

    }

    /**
     * For types 1 and 2 this overwrites the display name on the caller's own city object, because
     * the city is kept as passed, not copied.
     */
    public WDTLocation(final Context context, final WDTForecastCity city, final int viewType) {
        this.viewType = viewType;
        this.city = city;
        switch (this.viewType) {
            case 1:
                this.city.setDisplayName(context.getResources().getString(R.string.wdt_location_gps));
                break;
            case 2:
                this.city.setDisplayName(context.getResources().getString(R.string.wdt_add_location));
                break;
        }
    }

    public WDTLocation(final WDTForecastCity city) {
		this.city = city;
	}


    public WDTLocation(final WDTForecastCity city, final int type) {
        this(city);
        this.viewType = type;
    }

	public String getDisplayName() {
		return (city.getDisplayName());
	}

	public String getLocationName() {
		return (city.getCityName());
	}
	
	public String getLocationCountry() {
		return (city.getStateAbbr());
	}
	
	public LatLng getLocationCoordinates() {
        return city.getLatLng();
    }

    public int getViewType() {
        return viewType;
    }
	
	public void setLocationName(final String name) {
		city.setCityName(name);
	}
	
	public void setCountry(final String country) {
		city.setStateAbbr(country);
	}

    public void setDisplayName(String name) {
        city.setDisplayName(name);
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if(o instanceof WDTLocation) {
            WDTLocation location = (WDTLocation)o;
            // a field missing on either side does not count as a mismatch
            boolean nameNonNullCheck = (location.getLocationName() == null || getLocationName() == null) ? true : false ;
            boolean displayNonNullCheck = (location.getDisplayName() == null || getDisplayName() == null) ? true : false ;
            boolean countryNonNullCheck = (location.getLocationCountry() == null || getLocationCountry() == null) ? true : false ;

            boolean nameRes = (nameNonNullCheck) ?
                    nameNonNullCheck :
                    getLocationName().equals(location.getLocationName());
            boolean displayRes = (displayNonNullCheck) ?
                    displayNonNullCheck :
                    getDisplayName().equals(location.getDisplayName());
            boolean countryRes = (countryNonNullCheck) ?
                    countryNonNullCheck :
                    getLocationCountry().equals(location.getLocationCountry());
            // Example: names "Paris" and null, with the same display name and country and view
            // type 2 on both, compare equal. A differing view type always makes them unequal.
            isEqual = nameRes && displayRes && countryRes
                    && (viewType ==location.viewType);
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // only the view type is always compared; a null name matches any name
        return viewType;
    }

    /**
     * Requires a name and a country; the coordinate test passes whenever a city is set, because
     * getLatLng builds a new LatLng.
     */
    public boolean selfCheckOK() {
        return getLocationName() != null &&
                getLocationCoordinates() != null &&
                getLocationCountry() != null;
    }
}
