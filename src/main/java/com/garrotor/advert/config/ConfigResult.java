package com.garrotor.advert.config;

/**
 * A result of config request.
 */
public class ConfigResult {

    /**
     * Set only when the server status was 0 and all sections parsed.
     */
    private RemoteConfig config;
    private String errorMessage;
    private String statusMessage;
    /**
     * Response body joined without line breaks. It is compared with and saved as the stored
     * config.
     */
    private String json;
    /**
     * Server status code from the response JSON. It stays -1 if parsing failed before the status
     * was read.
     */
    private int resultCode = -1;

    /**
     * Config status code: 0 for a successfully executed result, 1 if the fetched config equals the
     * stored one, -1 otherwise.
     */
    private int statusCode = -1;

    public RemoteConfig getConfig() {
        return config;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @see #statusCode
     * @return Execution status code
     */
    public int getStatusCode() {
        return statusCode;
    }

    public void setConfig(RemoteConfig config) {
        this.config = config;
    }

    /**
     * Stores the JSON that was used to parse this result.
     *
     * @param json JSON to store
     */
    public void setJson(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Sets parsed code of a config response result.
     */
    void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    void setStatusMessage(final String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * @return Result code obtained from the response, -1 by default
     */
    public int getResultCode() {
        return resultCode;
    }

}
