package com.elnotec.sdk.actions;

import org.json.JSONObject;

/**
 * Anything an event can report as its signal or its action: regions, wifi networks, actions and
 * the enter and exit types.
 */
public interface Action2 {

    JSONObject toJson();
}
