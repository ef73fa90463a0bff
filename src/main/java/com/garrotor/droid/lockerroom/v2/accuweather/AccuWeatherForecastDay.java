/*
 * Pairs a date and a day label with separate daytime and nighttime AccuWeatherForecast objects;
 * AccuWeatherData keeps a list of these.
 */
package com.garrotor.droid.lockerroom.v2.accuweather;

import java.util.Date;

/**
 * Represents complete forecast for daytime and nightime for a specific location
  */
public class AccuWeatherForecastDay {

    private Date obsDate;
    private String dayCode;
    private AccuWeatherForecast dayTimeForecast;
    private AccuWeatherForecast nightTimeForecast;


    /**
     * Returns the stored Date itself; because Date is mutable, changing it alters this day's date.
     */
    public Date getObsDate() {
        return obsDate;
    }

    public String getDayCode() {
        return dayCode;
    }

    /**
     * Null until setDayTimeForecast runs; the same holds for the nighttime forecast.
     */
    public AccuWeatherForecast getDayTimeForecast() {
        return dayTimeForecast;
    }

    public AccuWeatherForecast getNightTimeForecast() {
        return nightTimeForecast;
    }

    public void setObsDate(Date obsDate) {
        this.obsDate = obsDate;
    }

    public void setDayCode(String dayCode) {
        this.dayCode = dayCode;
    }

    public void setDayTimeForecast(AccuWeatherForecast dayTimeForecast) {
        this.dayTimeForecast = dayTimeForecast;
    }

    public void setNightTimeForecast(AccuWeatherForecast nightTimeForecast) {
        this.nightTimeForecast = nightTimeForecast;
    }
}
