package com.garrotor.advert.demographics;

import com.garrotor.advert.VWUserDemographics;

/**
 * An object that can be used to create {@code VWUserDemographics}.
 * <p>
 * If you do not want to collect a certain field, then simply don't call it in the {@code VWUserDemographicsBuilder} and it will not be in the {@code VWUserDemographics}.
 * <p>
 * Use this information <b>only</b> if you are already collecting this information or wish to be able to provide more relevant advertisements. It is better to leave this blank instead of spending valuable data purely for advertising purposes.  Remember if users are asked for demographic information, that their demographic information is displayed <b>clearly</b> on the apps page so they are aware of what the information will be used for.
 * <p>
 * VWUserDemographicsBuilder is intended to be built and therefore there are no setters available for it.
 * <p>
 * {@code VWUserDemographics} data will <b>not</b> be stored when a user is known to be under 13 years of age.  This is based on age or birth date components so if an age or birth date components that results, they are under 13, then the {@code VWUserDemographics} object <b>will not be used</b>.
 */
public final class VWUserDemographicsBuilder {
	
	private VWUserDemographics data;
	
	/**
	 * Initialize {@code VWUserDemographicsBuilder}.
	 */
	public VWUserDemographicsBuilder() {
		data = new VWUserDemographics();
	}
	
	/**
	 * Clear {@code VWUserDemographicsBuilder}.
	 */
	public void clear() {
		data = new VWUserDemographics();
	}
	
	/**
	 * Builds and returns the currently set {@code VWUserDemographics}.
	 *
	 * @return the built VWUserDemographics.
	 */
	public VWUserDemographics build() {
		return data;
	}
	
	/**
	 * Set the exact age for the user. Passing in a non-positive value removes the age, or passing in an age under 13 will use no demographic data.
     * @param age the age in years.
	 * @return the builder instance.
	 */
	public VWUserDemographicsBuilder age(int age) {
		data.setAge(age);

		return this;
	}
	
	/**
	 * Set the approximate age range for the user if the exact age is not available or known. Passing in an age range that belongs to when age is under 13 will use no demographic data.
     * @param ageRange the age range enum.
	 * @return the builder instance.
	 */
	public VWUserDemographicsBuilder ageRange(VWAgeRange ageRange) {
		data.setAgeRange(ageRange);

		return this;
	}
	
	/**
	 * Set the ethnicity for the user.
     * @param ethnicity the ethnicity enum.
	 * @return the builder instance.
	 */
	public VWUserDemographicsBuilder ethnicity(VWEthnicity ethnicity) {
		data.setEthnicity(ethnicity);

		return this;
	}
	
	/**
	 * Set the approximate income range for the user if the exact income is not available or known.
     * @param incomeRange the income range enum.
	 * @return the builder instance.
	 */
	public VWUserDemographicsBuilder incomeRange(VWIncomeRange incomeRange) {
		data.setIncomeRange(incomeRange);

		return this;
	}
	
	/**
	 * Set the exact income for the user. Passing in a non-positive value removes the income.
     * @param income the income in USD.
	 * @return the builder instance.
	 */
	public VWUserDemographicsBuilder income(int income) {
		data.setIncome(income);

		return this;
	}
	
	/**
	 * Set the gender for the user.
     * @param gender the gender enum.
	 * @return the builder instance.
	 */
	public VWUserDemographicsBuilder gender(VWGender gender) {
		data.setGender(gender);

		return this;
	}
	
	/**
	 * Set the education for the user.
     * @param education the education enum.
	 * @return the builder instance.
	 */
	public VWUserDemographicsBuilder education(VWEducation education) {
		data.setEducation(education);

		return this;
	}
	
	/**
	 * Set the marital status for the user.
     * @param maritalStatus the maritalStatus enum.
	 * @return the builder instance.
	 */
	public VWUserDemographicsBuilder maritalStatus(VWMaritalStatus maritalStatus) {
		data.setMaritalStatus(maritalStatus);

		return this;
	}
	
	/**
	 * Set the birth date for the user via date components. Passing in birth date components that results in the age being under 13 will use no demographic data.
     * @param components the date components.
	 * @return the builder instance.
	 */
	public VWUserDemographicsBuilder birthDateComponents(VWDateComponents components) {
		data.setBirthDateComponents(components);

		return this;
	}
	
	/**
	 * Set other custom information about the user.
	 *
	 * @param key the key field in key/value custom information pair.
	 * @param value the value field in key/value custom information pair.
	 * @return the builder instance.
	 */
	public VWUserDemographicsBuilder other(String key, String value) {
		data.setOther(key, value);

		return this;
	}
}
