package com.elnotec.sdk.regions;

import android.support.annotation.Nullable;

import com.elnotec.sdk.actions.ActionCallback;

/**
 * A signal (beacon, geofence, wifi network or place) and what happened with it, offered to every
 * action by ActionManager.fire.
 */
public final class RegionEvent {
    @Nullable public final ActionCallback signal;
    public final SignalEventType eventType;

    public RegionEvent(@Nullable ActionCallback signal, SignalEventType eventType) {
        this.signal = signal;
        this.eventType = eventType;
    }
}
