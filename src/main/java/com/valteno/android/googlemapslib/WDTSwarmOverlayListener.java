package com.valteno.android.googlemapslib;

import java.util.Calendar;

/**
 * Listener for any events for any displayed overlays.
 */
public interface WDTSwarmOverlayListener {

    /**
     * Current date to be displayed, possibly in UI.
     *
     * @param date current date of the weather overlay
     */
    void onOverlayDateChanged(Calendar date);

    /**
     * Current number of frames processed in an animation, intended for animated overlays.
     * To be used for progress display.
     *
     * @param framesProcessed current number of frames processed
     * @param totalFrames     total number of frames to process
     */
    void onOverlayFrameProcessed(int framesProcessed, int totalFrames);

    /**
     * Called when the overlay could not be created.
     *
     * @param error failure message
     */
    void onOverlayCreationFailed(String error);

}
