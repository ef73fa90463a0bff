/*
 * Holds one day's forecast: a date, high and low temperatures in both Fahrenheit and Celsius, an
 * icon code and a sky text. It is set and read through plain accessors. Temperatures default to 0,
 * and each scale is stored on its own with no conversion between them.
 */
package com.garrotor.droid.lockerroom.v2.wsiweather;

import java.util.Date;

public class WsiForecastDay {

  /**
   * The getter and setter pass this same Date object through, so changing it outside alters this
   * forecast's date.
   */
  private Date dateUtc;

  private int hiTempF = 0;

  private int loTempF = 0;

  private int hiTempC = 0;

  private int loTempC = 0;

  private int iconCode = 0;

  private String sky;

  public WsiForecastDay() {

  }

  public Date getDateUtc() {

    return dateUtc;
  }

  public int getHiTempF() {

    return hiTempF;
  }

  public int getLoTempF() {

    return loTempF;
  }

  public int getHiTempC() {

    return hiTempC;
  }

  public int getLoTempC() {

    return loTempC;
  }

  public int getIconCode() {

    return iconCode;
  }

  public String getSky() {

    return sky;
  }

  public void setDateUtc(Date dateUtc) {

    this.dateUtc = dateUtc;
  }

  public void setHiTempF(int hiTempF) {

    this.hiTempF = hiTempF;
  }

  public void setLoTempF(int loTempF) {

    this.loTempF = loTempF;
  }

  public void setHiTempC(int hiTempC) {

    this.hiTempC = hiTempC;
  }

  public void setLoTempC(int loTempC) {

    this.loTempC = loTempC;
  }

  public void setIconCode(int iconCode) {

    this.iconCode = iconCode;
  }

  public void setSky(String sky) {

    this.sky = sky;
  }

}
