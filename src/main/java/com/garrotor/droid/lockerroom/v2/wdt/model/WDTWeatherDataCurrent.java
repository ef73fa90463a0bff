/*
 * Mutable record of current conditions, one field per key in the sample payload above.
 * Temperatures, humidity, wind speed and dew point are held as ints and surface pressure as a
 * double. Sunrise and sunset are kept as raw strings, not parsed into times.
 */
package com.garrotor.droid.lockerroom.v2.wdt.model;

public class WDTWeatherDataCurrent {

	/*"temp": 25,"rh": 64,"wnd_dir": "SE",
	 * "wnd_spd": 12,"wx": "SCATTERED CLOUDS",
	 * "icon_code": "02d","apparent_temp": 25,
	 * "dewp": 18,"sfc_press": 1009.8,
	 * "sunrise": "2016-07-15T09:33:33",*/

	 private int temp;
	 private int rh;
	 /**
	  * Compass direction as text, such as "SE", not degrees.
	  */
	 private String wnd_dir;
	 private int wnd_spd;
	 private String wx;
	 /**
	  * Icon code kept as text, such as "02d" in the sample.
	  */
	 private String icon_code;
	 private int apparent_temp;
	 private int dewp;
	 /**
	  * A double because the sample pressure carries a decimal, as in 1009.8.
	  */
	 private double sfc_press;
	 private String sunrise;

    private String sunset;

    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public int getRh() {
        return rh;
    }

    public void setRh(int rh) {
        this.rh = rh;
    }

    public String getWnd_dir() {
        return wnd_dir;
    }

    public void setWnd_dir(String wnd_dir) {
        this.wnd_dir = wnd_dir;
    }

    public int getWnd_spd() {
        return wnd_spd;
    }

    public void setWnd_spd(int wnd_spd) {
        this.wnd_spd = wnd_spd;
    }

    public String getWx() {
        return wx;
    }

    public void setWx(String wx) {
        this.wx = wx;
    }

    public String getIcon_code() {
        return icon_code;
    }

    public void setIcon_code(String icon_code) {
        this.icon_code = icon_code;
    }

    public int getApparent_temp() {
        return apparent_temp;
    }

    /**
     * This setter is spelled setApperent_temp while the field and getter use apparent_temp, so
     * callers must use this exact name.
     */
    public void setApperent_temp(int apperent_temp) {
        this.apparent_temp = apperent_temp;
    }

    public int getDewp() {
        return dewp;
    }

    public void setDewp(int dewp) {
        this.dewp = dewp;
    }

    public double getSfc_press() {
        return sfc_press;
    }

    public void setSfc_press(double sfc_press) {
        this.sfc_press = sfc_press;
    }

    public String getSunrise() {
        return sunrise;
    }

    public void setSunrise(String sunrise) {
        this.sunrise = sunrise;
    }

    public String getSunset() {
        return sunset;
    }

    public void setSunset(String sunset) {
        this.sunset = sunset;
    }
}
