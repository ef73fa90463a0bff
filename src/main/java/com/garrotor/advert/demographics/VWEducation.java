package com.garrotor.advert.demographics;

import android.support.annotation.Nullable;

/**
 * User’s highest achieved education.
 * <p>
 * Only use this if you are already collecting this information or wish to be able to provide more relevant advertisements. It is better to leave this blank instead of spending valuable data purely for advertising purposes.
 */
public enum VWEducation {

	/**
	 * No education.
	 */
	NONE("None"),

	/**
	 * Ended education at high school.
	 */
	HIGH_SCHOOL("High School"),

	/**
	 * Some college or Tech/Trade school, less than Associates.
	 */
	SOME_COLLEGE("Some College"),

	/**
	 * Some Post Secondary, equivalent to less than Associates.
	 */
	POST_SECONDARY("Post Secondary"),

	/**
	 * Has finished an associates degree.
	 */
	ASSOCIATE("Associate"),

	/**
	 * Has finished a bachelors degree.
	 */
	BACHELORS("Bachelors"),

	/**
	 * Has finished a masters degree.
	 */
	MASTERS("Masters"),

	/**
	 * Has finished a doctorate.
	 */
	DOCTORATE("Doctorate"),

	/**
	 * Education level is unknown.
	 */
	UNKNOWN("Unknown");

	private String value;


	VWEducation(String value) {
		this.value = value;
	}

    /**
     * Return education enum from the enum's string value
     * @param value enum's string value
     * @return the education enum for given string value
     */
	static VWEducation getGenderForValue(@Nullable String value) {
        if (value != null) {
            for (VWEducation education : values()) {
                if (value.equals(education.value)) {
                    return education;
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
