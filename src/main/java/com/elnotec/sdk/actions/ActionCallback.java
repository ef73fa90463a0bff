package com.elnotec.sdk.actions;

import com.elnotec.sdk.regions.SignalOriginType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signal of a RegionEvent: what triggers the actions it matches.
 */
public interface ActionCallback {

    ActionTrigger getTrigger();

    SignalOriginType getOriginType();

    JSONObject toPublicJson() throws JSONException;

    /**
     * The public name of the signal, or its trigger id when it has none.
     */
    default String getTriggerName() {
        try {
            return toPublicJson().optString("name", getTrigger().triggerId);
        } catch (JSONException e) {
            return getTrigger().triggerId;
        }
    }
}
