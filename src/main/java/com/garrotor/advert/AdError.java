package com.garrotor.advert;

import java.util.Map;

/**
 * The failure of an ad request, with the tracking parameters of the answer that failed.
 */
public class AdError implements AdTrackable {

    public enum Error {
        NETWORK_ERROR, BAD_RESPONSE, CANCELED, INVALID_REQUEST
    }

    private final Error error;
    private final Throwable cause;
    private Map<String, String> adTrackParams;

    public AdError(Error error, Throwable cause) {
        this.error = error;
        this.cause = cause;
    }

    public Error getError() {
        return error;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public void setAdTrackParams(Map<String, String> params) {
        this.adTrackParams = params;
    }

    public Map<String, String> getAdTrackParams() {
        return adTrackParams;
    }

    @Override
    public String toString() {
        return error + (cause != null ? ": " + cause : "");
    }
}
