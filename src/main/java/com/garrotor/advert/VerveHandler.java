package com.garrotor.advert;

import android.os.Handler;

/**
 * Class holding a {@link Handler} object and a repeating runnable.
 */
public abstract class VerveHandler {

    //
    // --- PRIVATE PROPERTIES ---
    //

    /**
     * Handler that posts the runnable
     */
    private Handler handler;
    /**
     * Runnable that calls {@link #execute()}
     */
    private RepeatRunnable runnable;
    /**
     * Delay between each execution
     */
    private int delayMillis;
    /**
     * Set this to true when {@link #repeatDelayed(int)} is executed and to false when the repeat is stopped.
     */
    private boolean repeating;
    /**
     * Set this to true when {@link #single(int)} is called, so the runnable only runs once
     */
    private boolean singleShot;
    /**
     * Set this to true while {@link #execute()} method runs
     */
    private volatile boolean executing;
    /**
     * Set when {@link #stopRepeat()} is called while {@link #executing}, so the repeat stops after the current run
     */
    private volatile boolean stopRequested;

    //
    // --- PRIVATE METHODS ---
    //

    /**
     * Detaches {@link #runnable} from current {@link #handler} (if any) and dereferences both
     */
    private void detachRunnable() {
        // Deactivated before removeCallbacks, so a run already taken from the queue does nothing.
        if (runnable != null) {
            // De-activate current
            runnable.deactivate();
            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
            runnable = null;
        }
        handler = null;
    }

    /**
     * Detaches current {@link #runnable} from {@link #handler} (if any), re-creates both objects and reconnects them
     */
    private void resetHandlerAndRunnable() {
        detachRunnable();

        // Restart
        handler = new Handler();
        runnable = new RepeatRunnable();
    }

    /**
     * Start repeating {@link #execute()} method every {@link #delayMillis} milliseconds. This will not stop until {@link #stopRepeat()} is called!
     *
     * @param delayMillis Time between each method execution
     */
    public void repeatDelayed(int delayMillis) {
        // Ignored while already repeating; the new delay is dropped. Call stopRepeat first to
        // restart the timer.
        if (!repeating) {
            // Update
            repeating = true;
            this.delayMillis = delayMillis;

            resetHandlerAndRunnable();
            postRunnable();
        }
    }

    public void single(int delayMillis) {
        // If already repeating, the current cycle also ends after its next run.
        singleShot = true;
        repeatDelayed(delayMillis);
    }

    private void postRunnable() {
        if (handler != null && runnable != null) {
            handler.postDelayed(runnable, delayMillis);
        }
    }

    /**
     * Stop the current repeating execution. If the repeating runnable is currently running during a call to this method, the repeat will stop after current run.
     */
    public void stopRepeat() {
        // A stop from inside execute() cannot detach the running runnable; it is deferred until
        // execute() returns.
        if (!executing) {
            repeating = false;
            singleShot = false;
            detachRunnable();
        } else {
            // Request stop on next return
            stopRequested = true;
        }
    }

    public boolean isRunning() {
        return repeating;
    }

    //
    // --- IMPLEMENTED METHODS ---
    //

    public abstract void execute();

    //
    // --- CLASSES ---
    //

    /**
     * Holds the repeating runnable logic and can be de-activated to interrupt its repeat
     */
    private class RepeatRunnable implements Runnable {

        private volatile boolean active = true;

        @Override
        public void run() {
            if (active) {
                // Marks the run so a stopRepeat from inside execute() is deferred.
                executing = true;
                execute();
                executing = false;
                // Check if stop requested
                if (stopRequested) {
                    stopRequested = false;
                    stopRepeat();
                } else {
                    // Any single shot?
                    if (singleShot) {
                        stopRepeat();
                    } else {
                        // Re-schedule with a fresh handler and runnable
                        resetHandlerAndRunnable();
                        postRunnable();
                    }
                }
            }
        }

        public void deactivate() {
            active = false;
        }
    }
}
