package com.elnotec.sdk.actions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server-defined object that actions can refer to.
 */
public interface ActionSource {

    JSONObject toJson() throws JSONException;
}
