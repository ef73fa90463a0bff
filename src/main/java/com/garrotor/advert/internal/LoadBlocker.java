package com.garrotor.advert.internal;

/**
 * Whether an ad is expanded somewhere in the app; while one is, no ad view loads a new ad.
 */
public class LoadBlocker {

    private static volatile boolean blocked;

    static void setBlocked(boolean value) {
        blocked = value;
    }

    public static boolean isBlocked() {
        return blocked;
    }
}
