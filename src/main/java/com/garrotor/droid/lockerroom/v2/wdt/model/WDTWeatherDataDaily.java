/*
 * Mutable record of one day's summary: a date string, high and low temperatures, pop as an int and
 * an icon code. equals compares all five fields by value.
 */
package com.garrotor.droid.lockerroom.v2.wdt.model;

public class WDTWeatherDataDaily {

    private String summary_date;
    private int max_temp;
	private int min_temp;
	private int pop;
	private String icon_code;

	public String getSummary_date() {
		return summary_date;
	}

	public void setSummary_date(String summary_date) {
		this.summary_date = summary_date;
	}

	public int getMax_temp() {
		return max_temp;
	}

	public void setMax_temp(int max_temp) {
		this.max_temp = max_temp;
	}

	public int getMin_temp() {
		return min_temp;
	}

	public void setMin_temp(int min_temp) {
		this.min_temp = min_temp;
	}

	public int getPop() {
		return pop;
	}

	public void setPop(int pop) {
		this.pop = pop;
	}

	public String getIcon_code() {
		return icon_code;
	}

	public void setIcon_code(String icon_code) {
		this.icon_code = icon_code;
	}


	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		// isAssignableFrom also accepts subclass instances, and the null check keeps getClass from
		// throwing.
		if(obj != null && WDTWeatherDataDaily.class.isAssignableFrom(obj.getClass())) {
			WDTWeatherDataDaily compareObj = (WDTWeatherDataDaily)obj;
			// Two null dates or icon codes count as equal; a null on one side only makes the
			// result false.
			boolean sd = summary_date == null ?
					compareObj.summary_date == null :
					summary_date.equals(compareObj.summary_date);
			boolean icon = icon_code == null ?
					compareObj.icon_code == null :
					icon_code.equals(compareObj.icon_code);
			equal = (sd && icon
						&& max_temp == compareObj.max_temp
						   && min_temp == compareObj.min_temp
						   && pop == compareObj.pop);
		}
        return equal;
    }
}
