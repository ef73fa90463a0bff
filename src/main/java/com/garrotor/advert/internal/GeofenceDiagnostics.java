package com.garrotor.advert.internal;

import android.view.View;

/**
 * Coalesces frequent view-tree callbacks of an ad view: {@link #requestUpdate()} runs
 * {@link #onUpdate()} once on the next frame, {@link #trigger()} runs {@link #onTrigger()} at most
 * once per {@value #TRIGGER_DELAY_MS} ms.
 */
abstract class GeofenceDiagnostics {

    private static final long TRIGGER_DELAY_MS = 100;

    private final View view;
    private boolean updatePending;
    private boolean triggerPending;

    GeofenceDiagnostics(View view) {
        this.view = view;
    }

    protected void onUpdate() {
    }

    protected void onTrigger() {
    }

    void requestUpdate() {
        if (!updatePending) {
            updatePending = true;
            view.post(new Runnable() {
                @Override
                public void run() {
                    updatePending = false;
                    onUpdate();
                }
            });
        }
    }

    void trigger() {
        if (!triggerPending) {
            triggerPending = true;
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    triggerPending = false;
                    onTrigger();
                }
            }, TRIGGER_DELAY_MS);
        }
    }
}
