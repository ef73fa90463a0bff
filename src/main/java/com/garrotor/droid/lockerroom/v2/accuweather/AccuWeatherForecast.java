/*
 * Holds one half-day forecast with short and long text, an icon number, high and low temperatures,
 * their real-feel counterparts and wind, through plain getters and setters. AccuWeatherForecastDay
 * keeps one instance for daytime and one for nighttime.
 */
package com.garrotor.droid.lockerroom.v2.accuweather;

/**
 * Represents the daily forecast for daytime or nightime at a specific location
  */
public class AccuWeatherForecast {

    private String textShort;
    private String textLong;
    /**
     * An integer icon code passed through unchanged; this class gives it no meaning.
     */
    private int weatherIcon;
    /**
     * High and low are stored independently, with no check that highTemperature is at or above
     * lowTemperature, and each int reads 0 until set.
     */
    private int highTemperature;
    private int lowTemperature;
    private int realFeelHigh;
    private int realFeelLow;
    private int windSpeed;
    /**
     * Direction is free text while speed is an int, so the two are set separately and either may
     * be missing.
     */
    private String windDirection;


    public String getTextShort() {
        return textShort;
    }

    public String getTextLong() {
        return textLong;
    }

    public int getWeatherIcon() {
        return weatherIcon;
    }

    public int getHighTemperature() {
        return highTemperature;
    }

    public int getLowTemperature() {
        return lowTemperature;
    }

    public int getRealFeelHigh() {
        return realFeelHigh;
    }

    public int getRealFeelLow() {
        return realFeelLow;
    }

    public int getWindSpeed() {
        return windSpeed;
    }

    public String getWindDirection() {
        return windDirection;
    }

    public void setTextShort(String textShort) {
        this.textShort = textShort;
    }

    public void setTextLong(String textLong) {
        this.textLong = textLong;
    }

    public void setWeatherIcon(int weatherIcon) {
        this.weatherIcon = weatherIcon;
    }

    public void setHighTemperature(int highTemperature) {
        this.highTemperature = highTemperature;
    }

    public void setLowTemperature(int lowTemperature) {
        this.lowTemperature = lowTemperature;
    }

    public void setRealFeelHigh(int realFeelHigh) {
        this.realFeelHigh = realFeelHigh;
    }

    public void setRealFeelLow(int realFeelLow) {
        this.realFeelLow = realFeelLow;
    }

    public void setWindSpeed(int windSpeed) {
        this.windSpeed = windSpeed;
    }

    public void setWindDirection(String windDirection) {
        this.windDirection = windDirection;
    }
}
