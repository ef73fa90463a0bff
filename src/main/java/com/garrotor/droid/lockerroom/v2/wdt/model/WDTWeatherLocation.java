/*
 * Mutable record of where a forecast applies: city, timezone label, region, country, UTC offset
 * and coordinates, mirroring the sample payload above.
 */
package com.garrotor.droid.lockerroom.v2.wdt.model;

public class WDTWeatherLocation {

    /*"city": "Philadelphia",
     * "timezone": "EST","region": "PA",
     * "country": "USA","utc_offset": -5.0,
     * "lat": 40.0254,"lon": -75.08327} */

    private String city;
    /**
     * The timezone is free text such as "EST", not an offset; utc_offset holds the numeric value.
     */
    private String timezone;
    private String region;
    private String country;
    /**
     * A double, so fractional offsets fit; the sample value is -5.0.
     */
    private double utc_offset;
    /**
     * Latitude and longitude stay as separate doubles here, unlike WDTForecastCity, which exposes
     * a LatLng; both default to 0.0 until set.
     */
    private double lat;
    private double lon;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public double getUtc_offset() {
        return utc_offset;
    }

    public void setUtc_offset(double utc_offset) {
        this.utc_offset = utc_offset;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
