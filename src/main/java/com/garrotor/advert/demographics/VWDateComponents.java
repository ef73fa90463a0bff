package com.garrotor.advert.demographics;

import android.annotation.SuppressLint;
import android.support.annotation.VisibleForTesting;

import java.util.Calendar;

/**
 * An object that can be used to store date components.
 * <p>
 * The way that this object stores date components is via {@code Calendar} instances so all date components are therefore correct.  (e.g. February being month 2 follows the {@code Calendar} model of January being set as 0).
 */
@SuppressLint("WrongConstant")
public class VWDateComponents {

	private Calendar calendar;
	private boolean invalid = false;

	/**
	 * Initialize with year, month, and day.
	 *
	 * @param year year from 1900 and less than or equal to year of the current year.
	 * @param month month from 1 and less than or equal to 12.
	 * @param day recommended date components. Day must be greater than or equal to 1 and less than or equal to the max day for that specific month.
	 */
	public VWDateComponents(int year, int month, int day) {
		calendar = createCalendar();

		if (year < 1900 || year > calendar.get(Calendar.YEAR)) {
			invalid = true;
			DemographicsWarnings.warnInvalidYear(calendar, year);
			return;
		}
		
		calendar.set(Calendar.YEAR, year);
		
		if (month == -999) {
			month = 12;
		} else {
			if (month < 1 || month > 12) {
				invalid = true;
				DemographicsWarnings.warnInvalidMonth(month);
			}
		}
		
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.MONTH, month - 1);
		
		if (day == -999) {
			day = calendar.getActualMaximum(Calendar.DATE);
		} else { 
			// Special check because the minimum max for day will be 28 and therefore that will cause problems for 29 days
			if (day == 29 && calendar.get(Calendar.MONTH) == Calendar.FEBRUARY) {
				
				if (calendar.getMaximum(Calendar.DATE) == 28) {
					invalid = true;
					DemographicsWarnings.warnInvalidDay(day, month);
					return;
				}
			}

			if (day < 1 || day > calendar.getActualMaximum(Calendar.DATE)) { 
				invalid = true;
				DemographicsWarnings.warnInvalidDay(day, month);
				return;
			}
		}

		calendar.set(Calendar.DATE, day);
	}
	
	/**
	 * Initialize with year and month.
	 *
	 * @param year year from 1900 and less than or equal to year of the current year.
	 * @param month month from 1 and less than or equal to 12.
	 */
	public VWDateComponents(int year, int month) {
		this(year, month, -999);
	}
	
	/**
	 * Initialize with the year.
	 * @param year year from 1900 and less than or equal to year of the current year.
	 */
	public VWDateComponents(int year) throws IllegalArgumentException {
		this(year, -999, -999);
	}
	
	int getAge() {
		int age = -1;

		if (invalid) {
			return age;
		}

		Calendar now = createCalendar();
		age = now.get(Calendar.YEAR) - calendar.get(Calendar.YEAR);

		int currentMonth = now.get(Calendar.MONTH);
		int currentBirthMonth = calendar.get(Calendar.MONTH);

		if (currentBirthMonth > currentMonth) {
			age--;
		} else if (currentMonth == currentBirthMonth) {
			int currentDate = now.get(Calendar.DATE);
			int currentBirthDate = calendar.get(Calendar.DATE);

			if (currentBirthDate > currentDate) {
				age--;
			}
		}

		return age;
	}

	@VisibleForTesting
	Calendar createCalendar() {
		return Calendar.getInstance();
	}
}
