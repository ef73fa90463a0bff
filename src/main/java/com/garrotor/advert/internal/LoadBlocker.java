package com.garrotor.advert.internal;

/**
 * Whether an ad is expanded somewhere in the app; while one is, no ad view loads a new ad. The
 * MRAID controller keeps it in step with its expanded state.
 */
public class LoadBlocker {

    private static volatile boolean blocked;

    static void check(boolean expanded) {
        blocked = expanded;
    }

    public static boolean isBlocked() {
        return blocked;
    }
}
