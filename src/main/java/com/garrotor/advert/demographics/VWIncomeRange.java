package com.garrotor.advert.demographics;

import android.support.annotation.Nullable;

/**
 * The range for a user's annual income in USD.
 * <p>
 * Only use this if you are already collecting this information or wish to be able to provide more relevant advertisements. It is better to leave this blank instead of spending valuable data purely for advertising purposes.
 */
public enum VWIncomeRange {

	/**
     * Less than $25k per annum.
	 */
	LESS_THAN_25K(0, 25000, "Less than 25K"),

	/**
     * Between $25k and $50k per annum.
	 */
	FROM_25K_TO_50K(25000, 50000, "25 to 50K"),

	/**
     * Between $50k and $75k per annum.
	 */
	FROM_50K_TO_75K(50000, 75000, "50 to 75K"),

	/**
     * Between $75k and $100k per annum.
	 */
	FROM_75K_TO_100K(75000, 100000, "75 to 100K"),

	/**
     * Between $100k and $150k per annum.
     */
    FROM_100K_TO_150K(100000, 150000, "100 to 150K"),

    /**
     * Between $150k and $200k per annum.
     */
	FROM_150K_TO_200K(150000, 200000, "150 to 200K"),

	/**
     * Over $200k per annum.
	 */
	OVER_200K(200000, Integer.MAX_VALUE, "Over 200K"),

	/**
	 * Income information is unknown.
	 */
	UNKNOWN(-1, -1, "Unknown");

	private int from;
	private int to;
	private String value;


	VWIncomeRange(int from, int to, String value) {
		this.from = from;
		this.to = to;
		this.value = value;
	}


	/**
	 * Returns the income range for a specific income.
     * @param income the income in USD
	 */
	static VWIncomeRange getRangeForIncome(int income) {
		for (VWIncomeRange value : values()) {
			if (income >= value.from && income < value.to) {
				return value;
			}
		}

		return UNKNOWN;
	}

    /**
     * Return income enum from the enum's string value
     * @param value enum's string value
     * @return the income enum for given string value
     */
	static VWIncomeRange getIncomeRangeForValue(@Nullable String value) {
        if (value != null) {
            for (VWIncomeRange income : values()) {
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
