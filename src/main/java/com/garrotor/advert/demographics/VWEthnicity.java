package com.garrotor.advert.demographics;

import android.support.annotation.Nullable;

/**
 * User’s ethnicity, or ethnicity range.
 * <p>
 * Only use this if you are already collecting this information or wish to be able to provide more relevant advertisements. It is better to leave this blank instead of spending valuable data purely for advertising purposes.
 */
public enum VWEthnicity {

	/**
	 * African ethnicity.
	 */
	AFRICAN("African"),

	/**
	 * Asian ethnicity.
	 */
	ASIAN("Asian"),

	/**
	 * European ethnicity.
	 */
	EUROPEAN("European"),

	/**
	 * Hispanic ethnicity.
	 */
	HISPANIC("Hispanic"),

	/**
	 * Ethnicity is unknown.
	 */
	UNKNOWN("Unknown");

	private String value;


	VWEthnicity(String value) {
		this.value = value;
	}

    /**
     * Return ethnicity enum from the enum's string value
     * @param value ethnicity's string value
     * @return the ethnicity enum for given string value
     */
	static VWEthnicity getEthnicityForValue(@Nullable String value) {
        if (value != null) {
            for (VWEthnicity ethnicity : values()) {
                if (value.equals(ethnicity.value)) {
                    return ethnicity;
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
