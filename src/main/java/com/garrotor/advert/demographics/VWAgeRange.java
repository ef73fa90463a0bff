package com.garrotor.advert.demographics;

import android.support.annotation.Nullable;

/**
 * The user's age range.
 */
public enum VWAgeRange {

	
	/**
	 * Under 13 years old.
	 */
	UNDER_13(0, 12, "Under 13"),

	/**
	 * Between 13 and 17 years old.
	 */
	FROM_13_TO_17(13, 17, "13 to 17"),

	/**
	 * Between 18 and 24 years old.
	 */
	FROM_18_TO_24(18, 24, "18 to 24"),

	/**
	 * Between 25 and 34 years old.
	 */
	FROM_25_TO_34(25, 34, "25 to 34"),

	/**
	 * Between 35 and 44 years old.
	 */
	FROM_35_TO_44(35, 44, "35 to 44"),

	/**
	 * Between 45 and 54 years old.
	 */
	FROM_45_TO_54(45, 54, "45 to 54"),

	/**
	 * Between 55 and 64 years old.
	 */
	FROM_55_TO_64(55, 64, "55 to 64"),

	/**
	 * 65 years old, and over.
	 */
	FROM_65_AND_OVER(65, Integer.MAX_VALUE, "65 and Over"),

	/**
	 * Age range is unknown.
	 */
	UNKNOWN(-1, -1, "Unknown");

	private int from;
	private int to;
	private String value;


	VWAgeRange(int from, int to, String value) {
		this.from = from;
		this.to = to;
		this.value = value;
	}


	/**
	 * Returns the corresponding age range for a specific age.
	 */
	static VWAgeRange getRangeForAge(int age) {
		for (VWAgeRange value : values()) {
			if (age >= value.from && age <= value.to) {
				return value;
			}
		}

		return UNKNOWN;
	}

    /**
     * Return age range enum from the enum's string value
     * @param value enum's string value
     * @return the age range enum for given string value
     */
	static VWAgeRange getAgeRangeForValue(@Nullable String value) {
        if (value != null) {
            for (VWAgeRange age : values()) {
                if (value.equals(age.value)) {
                    return age;
                }
            }
            return UNKNOWN;
        } else {
            return UNKNOWN;
        }
    }

	@Override
	public String toString() {
		return value;
	}
}
