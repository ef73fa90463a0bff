package com.elnotec.sdk.actions;

/**
 * Runs the callback a DwellAction stored under one entry's id, unless an exit replaced it.
 */
public final class DwellRunnable implements Runnable {
    private final DwellAction action;
    private final String pendingId;

    public DwellRunnable(DwellAction action, String pendingId) {
        this.action = action;
        this.pendingId = pendingId;
    }

    @Override
    public final void run() {
        Runnable callback = action.pendingRunnables.remove(pendingId);
        if (callback != null) {
            callback.run();
        }
    }
}
