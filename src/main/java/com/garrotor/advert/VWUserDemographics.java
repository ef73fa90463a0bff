package com.garrotor.advert;

import com.garrotor.advert.demographics.UserDemographicsData;
import com.garrotor.advert.demographics.VWAgeRange;
import com.garrotor.advert.demographics.VWDateComponents;
import com.garrotor.advert.demographics.VWEducation;
import com.garrotor.advert.demographics.VWEthnicity;
import com.garrotor.advert.demographics.VWGender;
import com.garrotor.advert.demographics.VWIncomeRange;
import com.garrotor.advert.demographics.VWMaritalStatus;

/**
 * Class representing personal demographic information about the user
 */
public final class VWUserDemographics {
	
	/** Demographics data of the user */
	private UserDemographicsData demographics = new UserDemographicsData();

	/**
	 * Set the age
	 * @param age the age to set
	 */
	public void setAge(int age){
		// Every setter forwards to one UserDemographicsData without checking the value. Age and
		// age range, or income and income range, are stored separately and nothing here reconciles
		// them.
		demographics.setAge(age);
	}

	/**
	 * Set the age range
	 * @param range the age range to set
	 */
	public void setAgeRange(VWAgeRange range){
		demographics.setAgeRange(range);
	}
	
	/**
	 * Set the ethnicity of the user
	 * @param ethnicity the ethnicity to set
	 */
	public void setEthnicity(VWEthnicity ethnicity) {
		demographics.setEthnicity(ethnicity);
	}

	/**
	 * Set the user's gender
	 * @param gender the gender to set
	 */
	public void setGender(VWGender gender) {
		demographics.setGender(gender);
	}

	/**
	 * Set the user's income
	 * @param income the income to set
	 */
	public void setIncome(int income) {
		demographics.setIncome(income);
	}

	/**
	 * Set the user's income range
	 * @param range the income range to set
	 */
	public void setIncomeRange(VWIncomeRange range) {
		demographics.setIncomeRange(range);
	}	
	
	/**
	 * Set the user's marital status
	 * @param status the marital status to set
	 */
	public void setMaritalStatus(VWMaritalStatus status) {
		demographics.setMaritalStatus(status);
	}

	/**
	 * Set the user's education level
	 * @param education the education to set
	 */
	public void setEducation(VWEducation education) {
		demographics.setEducation(education);
	}

	/**
	 * Sets a custom 'other' value for the specified key
	 * @param key the key to use
	 * @param value the value to set
	 */
	public void setOther(String key, String value) {
		// Forwards to addOther. How a repeated key is handled is decided there.
		demographics.addOther(key, value);
	}
	
	/**
	 * Set the user's birthdate
	 * @param birthDateComponents a VWDateComponents object with the individual birthdate components
	 */
	public void setBirthDateComponents(VWDateComponents birthDateComponents) {
		// Stored under setBirthDate; the components are passed through as given.
		demographics.setBirthDate(birthDateComponents);
	}

	/**
	 * Returns the underlying demographics data
	 * @return UserDemographicsData object
	 */
	UserDemographicsData getDemographics() {
		// Returns the live object, not a copy, so later setter calls change what any holder sees.
		return demographics;
	}
}
