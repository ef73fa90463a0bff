package com.garrotor.droid.lockerroom.v2.wdt;

/**
 * Listener notified when the map overlay has been changed.
 */
public interface WDTOnOverlayChangedListener {
    /**
     * Called when the overlay has been changed.
     *
     * @param overlay string representing the tag of the just changed overlay.
     */
    public void onOverlayChanged(String overlay);
}
