package com.belronor.android.framework.exception;

/**
 * A resource could not be loaded from the network.
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mResponseCode;

    public ConnectionException(final String message, final int responseCode) {
        super(message);
        mResponseCode = responseCode;
    }

    public ConnectionException(final String message, final Throwable cause) {
        super(message, cause);
        mResponseCode = -1;
    }

    /**
     * The HTTP status of the failed request, or -1 when no answer came.
     */
    public int getResponseCode() {
        return mResponseCode;
    }
}
