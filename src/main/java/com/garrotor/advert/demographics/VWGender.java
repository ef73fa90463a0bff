package com.garrotor.advert.demographics;

import android.support.annotation.Nullable;

/**
 * User's gender.
 * <p>
 * Only use this if you are already collecting this information or wish to be able to provide more relevant advertisements. It is better to leave this blank instead of spending valuable data purely for advertising purposes.
 */
public enum VWGender {

	/**
	 * Female gender
	 */
	FEMALE("Female"),

    /**
     * Male gender
     */
	MALE("Male"),

    /**
     * Other gender
     */
	OTHER("Other"),

    /**
     * Unknown gender
     */
	UNKNOWN("Unknown");

	public static final String AD_CELL_KEY = "gender";

	private String value;


	VWGender(String value) {
		this.value = value;
	}

    /**
     * Return gender enum from the enum's string value
     * @param value enum's string value
     * @return the gender enum for given string value
     */
	static VWGender getGenderForValue(@Nullable String value) {
        if (value != null) {
            for (VWGender income : values()) {
                if (value.equals(income.value)) {
                    return income;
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
