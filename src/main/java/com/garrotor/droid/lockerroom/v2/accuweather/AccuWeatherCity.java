/*
 * Holds one location record as six strings with plain getters and setters and no checks.
 * AccuWeatherDownloader gets lists of these from its parser's city lookup and passes them to
 * AccuWeatherCityListener.
 */
package com.garrotor.droid.lockerroom.v2.accuweather;

/**
 * Represents a city that can be used as a weather location
  */
public class AccuWeatherCity {

    /**
     * All six fields stay null until their setter runs, because no constructor fills them.
     */
    private String city;
    private String adminArea;
    private String countryCode;
    private String country;
    /**
     * Kept as a string that is stored exactly as given; nothing here checks that it is non-empty
     * or well formed.
     */
    private String locationId;
    private String postalCode;


    public String getCity() {
        return city;
    }

    public String getAdminArea() {
        return adminArea;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountry() {
        return country;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setAdminArea(String adminArea) {
        this.adminArea = adminArea;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
}
