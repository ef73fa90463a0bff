/*
 * Holds one user's demographic values and keeps each exact number consistent with its range:
 * setting age or income also derives the matching range, while setting a range directly clears the
 * exact number to -1. Unknown values are -1 for numbers and UNKNOWN for enums, which
 * DemographicsStorage relies on to skip them when saving.
 */
package com.garrotor.advert.demographics;

import android.support.v4.util.Pair;

import java.util.ArrayList;

public class UserDemographicsData {
    /**
     * -1 marks an unknown age; only positive values are kept.
     */
    private int age = -1;
    private VWAgeRange ageRange = VWAgeRange.UNKNOWN;
    private int income = -1;
    private VWIncomeRange incomeRange = VWIncomeRange.UNKNOWN;
    private VWGender gender = VWGender.UNKNOWN;
    private VWEthnicity ethnicity = VWEthnicity.UNKNOWN;
    private VWEducation education = VWEducation.UNKNOWN;
    private VWMaritalStatus maritalStatus = VWMaritalStatus.UNKNOWN;
    private ArrayList<Pair<String, String>> otherData = new ArrayList<>();

    /**
     * e.g. 30 stores age 30 and range FROM_25_TO_34, while 0 stores -1 and UNKNOWN and logs a
     * warning.
     */
    public void setAge(int age) {
        if (age > 0) {
            this.age = age;
        } else {
            this.age = -1;
            DemographicsWarnings.warnInvalidAge(age);
        }

        this.ageRange = age > 0 ? VWAgeRange.getRangeForAge(age) : VWAgeRange.UNKNOWN;
    }

    public void setAgeRange(VWAgeRange ageRange) {
        this.ageRange = ageRange;
        this.age = -1;

        warnIfUnder13();
    }

    /**
     * An invalid date gives age -1 from getAge, which getRangeForAge maps to UNKNOWN because only
     * UNKNOWN spans -1.
     */
    public void setBirthDate(VWDateComponents components) {
        this.age = components.getAge();
        this.ageRange = VWAgeRange.getRangeForAge(age);

        warnIfUnder13();
    }

    public void setEthnicity(VWEthnicity ethnicity) {
        this.ethnicity = ethnicity;
    }

    public void setGender(VWGender gender) {
        this.gender = gender;
    }

    public void setIncome(int income) {
        if (income > 0) {
            this.income = income;
        } else {
            this.income = -1;
            DemographicsWarnings.warnInvalidIncome(income);
        }

        // Range bounds include the lower value and exclude the upper one, so 50000 maps to
        // FROM_50K_TO_75K.
        this.incomeRange = income > 0 ? VWIncomeRange.getRangeForIncome(income) : VWIncomeRange.UNKNOWN;
    }

    public void setIncomeRange(VWIncomeRange incomeRange) {
        this.incomeRange = incomeRange;
        this.income = -1;
    }

    public void setMaritalStatus(VWMaritalStatus maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public void setEducation(VWEducation education) {
        this.education = education;
    }

    public void addOther(String key, String value) {
        otherData.add(new Pair<>(key, value));
    }

    public int getAge() {
        return age;
    }

    public VWAgeRange getAgeRange() {
        return ageRange;
    }

    public int getIncome() {
        return income;
    }

    public VWIncomeRange getIncomeRange() {
        return incomeRange;
    }

    public VWEthnicity getEthnicity() {
        return ethnicity;
    }

    public VWGender getGender() {
        return gender;
    }

    public VWEducation getEducation() {
        return education;
    }

    public VWMaritalStatus getMaritalStatus() {
        return maritalStatus;
    }

    public ArrayList<Pair<String, String>> getOtherData() {
        return otherData;
    }

    /**
     * Package-private so storage can restore the list; DemographicsStorage may pass null when
     * nothing usable was stored.
     */
    void setOtherData(ArrayList<Pair<String, String>> otherData) {
        this.otherData = otherData;
    }

    private void warnIfUnder13() {
        if(!isAdult()) {
            DemographicsWarnings.warnAgeUnder13();
        }
    }

    /**
     * True for any range other than UNDER_13, including UNKNOWN.
     */
    public boolean isAdult() {
        return getAgeRange() != VWAgeRange.UNDER_13;
    }

    /**
     * Used when loading: sets the exact age without recomputing the range, so the separately
     * stored range is kept; non-positive values are ignored.
     */
    void restoreAge(int age) {
        if (age > 0) {
            this.age = age;
        }
    }
}
