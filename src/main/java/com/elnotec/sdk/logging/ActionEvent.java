/*
 * Records one action occurrence and writes it as one flat JSON object. The trigger id and type are
 * copied out of the ActionTrigger when the event is built, and the type and time come from
 * LogEntry.
 */
package com.elnotec.sdk.logging;

import android.support.annotation.NonNull;

import com.elnotec.sdk.actions.ActionTrigger;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActionEvent extends LogEntry {
    private String actionId;
    private String correlationId;
    private boolean isApp;
    private String triggerId;
    private String triggerType;

    /**
     * triggerInfo is dereferenced at once, so it must not be null.
     */
    public ActionEvent(String type, String actionId, String correlationId, ActionTrigger triggerInfo, boolean isApp) {
        super(type);
        this.actionId = actionId;
        this.correlationId = correlationId;
        this.triggerId = triggerInfo.triggerId;
        this.triggerType = triggerInfo.triggerType;
        this.isApp = isApp;
    }

    @NonNull
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // putOpt leaves out a key whose value is null instead of writing null.
        json.putOpt("trigger_id", this.triggerId);
        json.putOpt("trigger_type", this.triggerType);
        json.putOpt("action_id", this.actionId);
        json.putOpt("correlation_id", this.correlationId);
        json.putOpt("type", this.type);
        json.putOpt("ts", this.timestamp);
        json.putOpt("is_app", this.isApp);
        return json;
    }
}
