package com.garrotor.advert.demographics;

import android.support.annotation.Nullable;

/**
 * The user’s current marital status.
 * <p>
 * Only use this if you are already collecting this information or wish to be able to provide more relevant advertisements. It is better to leave this blank instead of spending valuable data purely for advertising purposes.
 */
public enum VWMaritalStatus {

	/**
	 * The user is not married because they have had a marriage previously but it has been dissolved.
	 */
	DIVORCED("Divorced"),

	/**
	 * The user is married.
	 */
	MARRIED("Married"),

	/**
	 * The user has never been married.
	 */
	NEVER_MARRIED("Never Married"),

	/**
	 * The user is in the process of being divorced.
	 */
	SEPARATED("Separated"),

	/**
	 * The user is married, but their spouse is dead.
	 */
	WIDOWED("Widowed"),

	/**
	 * The user's marital status is unknown.
	 */
	UNKNOWN("Unknown");


	private String value;


	VWMaritalStatus(String value) {
		this.value = value;
	}

    /**
     * Return marital status enum from the enum's string value
     * @param value enum's string value
     * @return the marital status enum for given string value
     */
	static VWMaritalStatus getMaritalStatusForValue(@Nullable String value) {
        if (value != null) {
            for (VWMaritalStatus status : values()) {
                if (value.equals(status.value)) {
                    return status;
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
