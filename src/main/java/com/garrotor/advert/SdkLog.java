package com.garrotor.advert;

/**
 * Error log of the SDK's service side.
 */
public class SdkLog {

    public static void logError(String message) {
        VerveLog.logError(message);
    }
}
