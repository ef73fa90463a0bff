/*
 * Describes a location by ID, city name, state name and abbreviation, ZIP and country code, as a
 * plain mutable holder filled through setters. The state name and abbreviation are separate
 * fields, so nothing keeps them matching.
 */
package com.garrotor.droid.lockerroom.v2.wsiweather;

public class WsiForecastCity {

  private String cityId;

  private String cityName;

  private String stateName;

  private String stateAbbr;

  private String zipCode;

  private String countryCode;

  /**
   * Starts true, so a newly built city counts as the default location until
   * setIsDefaultLocation(false) is called.
   */
  private boolean isDefaultLocation = true;

  public WsiForecastCity() {

  }

  public String getCityId() {

    return cityId;
  }

  public String getCityName() {

    return cityName;
  }

  public String getStateName() {

    return stateName;
  }

  public String getZipCode() {

    return zipCode;
  }

  public String getCountryCode() {

    return countryCode;
  }

  public String getStateAbbr() {

    return stateAbbr;
  }

  public boolean isDefaultLocation() {

    return isDefaultLocation;
  }

  public void setCityId(String cityId) {

    this.cityId = cityId;
  }

  public void setCityName(String cityName) {

    this.cityName = cityName;
  }

  public void setStateName(String stateName) {

    this.stateName = stateName;
  }

  /**
   * The parameter name differs, but the value is stored in stateAbbr and returned by getStateAbbr.
   */
  public void setStateAbbr(String stateAbbreviation) {

    this.stateAbbr = stateAbbreviation;
  }

  public void setZipCode(String zipCode) {

    this.zipCode = zipCode;
  }

  public void setCountryCode(String countryCode) {

    this.countryCode = countryCode;
  }

  public void setIsDefaultLocation(boolean isDefaultLocation) {

    this.isDefaultLocation = isDefaultLocation;
  }
}
