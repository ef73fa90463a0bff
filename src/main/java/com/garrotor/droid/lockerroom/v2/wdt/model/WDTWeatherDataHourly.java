/*
 * Mutable record of one hourly forecast entry: a short time label, temperature, wind speed and
 * direction, an icon code and an epoch timestamp. equals compares all six fields by value.
 */
package com.garrotor.droid.lockerroom.v2.wdt.model;

/**
 * This is an hourly weather forecast for a given location, which can hold both the weatherfeed data
 * and the outlook.
 */
public class WDTWeatherDataHourly {

    private String shorttime; // /*shorttime = "12a","1a","2a",*/ etc.
    /**
     * A whole-number temperature; no unit is stored on this entry.
     */
    private int temp;
    private int wnd_spd;
    private String wnd_dir;
    private String icon_code;
    /**
     * The epoch value is held as a long and takes part in equals, so two entries with the same
     * label but different timestamps are unequal.
     */
    private long epochUTC;

    public String getShorttime() {
        return shorttime;
    }

    public void setShorttime(String shorttime) {
        this.shorttime = shorttime;
    }

    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public int getWnd_spd() {
        return wnd_spd;
    }

    public void setWnd_spd(int wnd_spd) {
        this.wnd_spd = wnd_spd;
    }

    public String getWnd_dir() {
        return wnd_dir;
    }

    public void setWnd_dir(String wnd_dir) {
        this.wnd_dir = wnd_dir;
    }

    public String getIcon_code() {
        return icon_code;
    }

    public void setIcon_code(String icon_code) {
        this.icon_code = icon_code;
    }

    public long getEpochUTC() { return epochUTC; }

    public void setEpochUTC(long epochUTC) { this.epochUTC = epochUTC; }


	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		// Subclass instances pass this check; null or unrelated objects leave the result false.
		if(obj != null && WDTWeatherDataHourly.class.isAssignableFrom(obj.getClass())) {
			WDTWeatherDataHourly compareObj = (WDTWeatherDataHourly)obj;
			// Null-safe comparisons: both null counts as equal and one null does not, which is
			// stricter than the rule in WDTLocation.equals.
			boolean shortTimeEq = shorttime == null ?
					compareObj.shorttime == null :
					shorttime.equals(compareObj.shorttime);

			boolean icCodeEq = icon_code == null ?
					compareObj.icon_code == null :
					icon_code.equals(compareObj.icon_code);

			boolean wndDirRes = wnd_dir == null ?
					compareObj.wnd_dir == null :
					wnd_dir.equals(compareObj.wnd_dir);

			equal = (shortTimeEq
					&& icCodeEq
					&& wndDirRes
					&& temp == compareObj.temp
					   && wnd_spd == compareObj.wnd_spd
					   && epochUTC == compareObj.epochUTC);
		}
		return equal;
	}
}
