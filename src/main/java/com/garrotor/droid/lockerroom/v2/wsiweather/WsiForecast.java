/*
 * Holds one location's current weather plus a list of daily forecasts, filled through setters and
 * read through getters with no validation or conversion. Fahrenheit and Celsius values are stored
 * separately, so nothing keeps the two scales in step. Every int field starts at 0, so a reading
 * of zero and a value that was never set look the same. Day versus night is derived from the
 * dayNight string instead of being stored as a flag.
 */
package com.garrotor.droid.lockerroom.v2.wsiweather;

import java.util.ArrayList;
import java.util.List;

public class WsiForecast {

  private String cityId;

  private String cityName;

  private String stateAbbr;

  private int tempF = 0;

  private int tempC = 0;

  private int feelsLikeF = 0;

  private int feelsLikeC = 0;

  private int humidity = 0;

  private int wndSpdMph = 0;

  private String wndDirCardinal;

  private String precip;

  private int iconCode = 0;

  private String sky;

  /**
   * Raw marker read by isNight; it stays null until setDayNight is called.
   */
  private String dayNight;

  /**
   * Starts as an empty list, so getDailyForecast returns null only after setDailyForecast(null).
   * The getter hands out this same list object and the setter keeps the caller's reference, so
   * changes made through either one affect this forecast.
   */
  private List<WsiForecastDay> dailyForecast = new ArrayList<WsiForecastDay>();


  public WsiForecast() {

  }

  public String getCityId() {

    return cityId;
  }

  public String getCityName() {

    return cityName;
  }

  public String getStateAbbr() {

    return stateAbbr;
  }

  public int getTempF() {

    return tempF;
  }

  public int getTempC() {

    return tempC;
  }

  public int getFeelsLikeF() {

    return feelsLikeF;
  }
  
  public int getFeelsLikeC() {
    
    return feelsLikeC;
  }

  public int getHumidity() {

    return humidity;
  }

  public int getWndSpdMph() {

    return wndSpdMph;
  }

  public String getWndDirCardinal() {

    return wndDirCardinal;
  }

  public String getPrecip() {

    return precip;
  }

  public int getIconCode() {

    return iconCode;
  }

  public String getSky() {

    return sky;
  }

  /**
   * Day is simply the opposite of night, so an unset or unrecognised marker counts as day.
   */
  public boolean isDay() {

    return !isNight();
  }

  /**
   * Only the exact string "N" means night: "n", "D" or null all make this false and isDay true.
   */
  public boolean isNight() {

    return "N".equals(dayNight);
  }

  public List<WsiForecastDay> getDailyForecast() {

    return dailyForecast;
  }

  public void setCityId(String cityId) {

    this.cityId = cityId;
  }

  public void setCityName(String cityName) {

    this.cityName = cityName;
  }

  public void setStateAbbr(String stateAbbr) {

    this.stateAbbr = stateAbbr;
  }

  public void setTempF(int tempF) {

    this.tempF = tempF;
  }

  public void setTempC(int tempC) {

    this.tempC = tempC;
  }
  
  public void setFeelsLikeF(int feelsLikeF) {

    this.feelsLikeF = feelsLikeF;
  }
  
  public void setFeelsLikeC(int feelsLikeC) {
    
    this.feelsLikeC = feelsLikeC;
  }

  public void setHumidity(int humidity) {

    this.humidity = humidity;
  }

  public void setWndSpdMph(int wndSpdMph) {

    this.wndSpdMph = wndSpdMph;
  }

  public void setWndDirCardinal(String wndDirCardinal) {

    this.wndDirCardinal = wndDirCardinal;
  }

  public void setPrecip(String precip) {

    this.precip = precip;
  }

  public void setIconCode(int iconCode) {

    this.iconCode = iconCode;
  }

  public void setSky(String sky) {

    this.sky = sky;
  }

  public void setDayNight(String dayNight) {

    this.dayNight = dayNight;
  }

  public void setDailyForecast(List<WsiForecastDay> dailyForecast) {

    this.dailyForecast = dailyForecast;
  }
}
