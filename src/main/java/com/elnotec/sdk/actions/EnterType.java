package com.elnotec.sdk.actions;

import com.elnotec.system.logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The action of a logged region or wifi entry, which has no server-defined action.
 */
public final class EnterType implements Action2 {

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("event", "entry");
        } catch (JSONException e) {
            Logger2.debug("JSON error building entry type");
        }
        return json;
    }
}
