package com.garrotor.advert.internal;

/**
 * Keeps the {@link LoadBlocker} in step with the expanded state of the MRAID controller.
 */
class StateCheck {

    static void check(boolean expanded) {
        LoadBlocker.setBlocked(expanded);
    }
}
