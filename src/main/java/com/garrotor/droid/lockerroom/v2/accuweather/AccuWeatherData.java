/*
 * Carries one parsed weather result: unit labels, the place it refers to, current conditions and a
 * list of per-day forecasts, all reached through plain getters and setters. AccuWeatherDownloader
 * fills one through its parser on a background thread. It then passes the result to
 * AccuWeatherDataListener.onWeatherDataReceieved on the handler's thread, but only when the result
 * is non-null and no exception occurred. No setter checks or converts its input, so readers must
 * handle nulls and default zeros themselves.
 */
package com.garrotor.droid.lockerroom.v2.accuweather;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the data related to the weather in a specific location
 *
  */
public class AccuWeatherData {

    //Units and measures
    private String unitsTemp;
    /**
     * Unit fields are labels stored as text; nothing here ties them to the numeric fields or
     * converts any value.
     */
    private String unitsDist;
    private String unitsSpeed;
    private String unitsPres;
    private String unitsPrec;

    //Location data
    private String localCityId;
    private String localCity;
    private String localAdminArea;
    private String localCountryCode;
    private String localCountry;
    private String localPostalCode;
    /**
     * Coordinates default to 0.0f until set, so an unset position reads as 0,0 and cannot be told
     * apart from a real one by value alone.
     */
    private float localLat;
    private float localLon;

    //Current conditions
    private boolean currentCondDaylight;
    /**
     * Integer fields default to 0 before their setter runs, so a temperature of 0 may mean either
     * a reading or an unset field.
     */
    private int currentCondTemperature;
    private int currentCondRealFeel;
    /**
     * Humidity is kept as text, unlike the integer temperature and wind fields, so it holds
     * whatever form the setter received.
     */
    private String currentCondHumidity;
    private String currentCondWeatherText;
    private int currentCondWeatherIcon;
    private int currentCondWindSpeed;
    private String currentCondWindDirection;

    /**
     * Starts as an empty list, so getForecastDays returns null only if setForecastDays was given
     * null.
     */
    private List<AccuWeatherForecastDay> forecastDays = new ArrayList<AccuWeatherForecastDay>();


    public String getUnitsTemp() {
        return unitsTemp;
    }

    public String getUnitsDist() {
        return unitsDist;
    }

    public String getUnitsSpeed() {
        return unitsSpeed;
    }

    public String getUnitsPres() {
        return unitsPres;
    }

    public String getUnitsPrec() {
        return unitsPrec;
    }

    public String getLocalCityId() {
        return localCityId;
    }

    public String getLocalCity() {
        return localCity;
    }

    public String getLocalAdminArea() {
        return localAdminArea;
    }

    public String getLocalCountryCode() {
        return localCountryCode;
    }

    public String getLocalCountry() {
        return localCountry;
    }

    public String getLocalPostalCode() {
        return localPostalCode;
    }

    public float getLocalLat() {
        return localLat;
    }

    public float getLocalLon() {
        return localLon;
    }

    /**
     * Defaults to false before it is set.
     */
    public boolean isCurrentCondDaylight() {
        return currentCondDaylight;
    }

    public int getCurrentCondTemperature() {
        return currentCondTemperature;
    }

    public int getCurrentCondRealFeel() {
        return currentCondRealFeel;
    }

    public String getCurrentCondHumidity() {
        return currentCondHumidity;
    }

    public String getCurrentCondWeatherText() {
        return currentCondWeatherText;
    }

    public int getCurrentCondWeatherIcon() {
        return currentCondWeatherIcon;
    }

    public int getCurrentCondWindSpeed() {
        return currentCondWindSpeed;
    }

    public String getCurrentCondWindDirection() {
        return currentCondWindDirection;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing entries through it changes
     * this object.
     */
    public List<AccuWeatherForecastDay> getForecastDays() {
        return forecastDays;
    }

    public void setUnitsTemp(String unitsTemp) {
        this.unitsTemp = unitsTemp;
    }

    public void setUnitsDist(String unitsDist) {
        this.unitsDist = unitsDist;
    }

    public void setUnitsSpeed(String unitsSpeed) {
        this.unitsSpeed = unitsSpeed;
    }

    public void setUnitsPres(String unitsPres) {
        this.unitsPres = unitsPres;
    }

    public void setUnitsPrec(String unitsPrec) {
        this.unitsPrec = unitsPrec;
    }

    public void setLocalCityId(String localCityId) {
        this.localCityId = localCityId;
    }

    public void setLocalCity(String localCity) {
        this.localCity = localCity;
    }

    public void setLocalAdminArea(String localAdminArea) {
        this.localAdminArea = localAdminArea;
    }

    public void setLocalCountryCode(String localCountryCode) {
        this.localCountryCode = localCountryCode;
    }

    public void setLocalCountry(String localCountry) {
        this.localCountry = localCountry;
    }

    public void setLocalPostalCode(String localPostalCode) {
        this.localPostalCode = localPostalCode;
    }

    public void setLocalLat(float localLat) {
        this.localLat = localLat;
    }

    public void setLocalLon(float localLon) {
        this.localLon = localLon;
    }

    public void setCurrentCondDaylight(boolean currentCondDaylight) {
        this.currentCondDaylight = currentCondDaylight;
    }

    public void setCurrentCondTemperature(int currentCondTemperature) {
        this.currentCondTemperature = currentCondTemperature;
    }

    public void setCurrentCondRealFeel(int currentCondRealFeel) {
        this.currentCondRealFeel = currentCondRealFeel;
    }

    public void setCurrentCondHumidity(String currentCondHumidity) {
        this.currentCondHumidity = currentCondHumidity;
    }

    public void setCurrentCondWeatherText(String currentCondWeatherText) {
        this.currentCondWeatherText = currentCondWeatherText;
    }

    public void setCurrentCondWeatherIcon(int currentCondWeatherIcon) {
        this.currentCondWeatherIcon = currentCondWeatherIcon;
    }

    public void setCurrentCondWindSpeed(int currentCondWindSpeed) {
        this.currentCondWindSpeed = currentCondWindSpeed;
    }

    public void setCurrentCondWindDirection(String currentCondWindDirection) {
        this.currentCondWindDirection = currentCondWindDirection;
    }

    /**
     * Keeps the caller's list reference in place of the default empty list, so later changes to
     * that list show through getForecastDays.
     */
    public void setForecastDays(List<AccuWeatherForecastDay> forecastDays) {
        this.forecastDays = forecastDays;
    }
}
