package com.garrotor.capi;

/**
 * Response object for a location query.
 * A QueryLocation may be done by latitude and longitude or postal code.
 * 
 */
public class QueryLocationResponse {
    /**
     * Filled from the attributes of the first postal_code element in a location query reply. A
     * field stays null when its attribute is absent.
     */
    private String postal;
    private String city;
    private String state;
    private String stateAbbreviation;
    /**
     * Every value is kept exactly as the attribute gave it, with no trimming or validation.
     */
    private String localeKey;

    /**
     * The postal of the location.
     */
    public String getPostal() {
        return postal;
    }

    /**
     * The postal of the location.
     *
     * @param postal The postal
     */
    public void setPostal(String postal) {
        this.postal = postal;
    }

    /**
     * The city of the location.
     */
    public String getCity() {
        return city;
    }

    /**
     * The city of the location.
     *
     * @param city The city
     */
    public void setCity(String city) {
        this.city = city;
    }

    /**
     * The name of the state.
     */
    public String getState() {
        return state;
    }

    /**
     * The name of the state.
     *
     * @param state The name of the state
     */
    public void setState(String state) {
        this.state = state;
    }

    /**
     * The abbreviation of the state.
     */
    public String getStateAbbreviation() {
        return stateAbbreviation;
    }

    /**
     * The abbreviation of the state.
     *
     * @param stateAbbreviation the stateAbbreviation to set
     */
    public void setStateAbbreviation(String stateAbbreviation) {
        this.stateAbbreviation = stateAbbreviation;
    }

    /**
     * The locale key for a location.
     */
    public String getLocaleKey() {
        return localeKey;
    }

    /**
     * The locale key for a location.
     * @param localeKey The locale key
     */
    public void setLocaleKey(String localeKey) {
        this.localeKey = localeKey;
    }
}
