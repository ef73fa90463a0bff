package com.elnotec.sdk.actions;

import android.support.annotation.Nullable;

public enum ActionTriggerEvent {
    ENTRY, EXIT;

    /**
     * Reads an action's "event" value; dwelling counts as an entry. Other events give null.
     */
    @Nullable
    public static ActionTriggerEvent fromEvent(@Nullable String event) {
        if ("entry".equalsIgnoreCase(event) || "dwell_inside".equalsIgnoreCase(event)) {
            return ENTRY;
        } else if ("exit".equalsIgnoreCase(event)) {
            return EXIT;
        }
        return null;
    }
}
