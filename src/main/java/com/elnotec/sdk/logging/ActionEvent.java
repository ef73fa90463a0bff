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

    public ActionEvent(String type, String actionId, String correlationId, ActionTrigger triggerInfo, boolean isApp) {
        super(type);
        this.actionId = actionId;
        this.correlationId = correlationId;
        // triggerInfo must not be null; its id and type are copied here, so later changes to it do
        // not reach this event.
        this.triggerId = triggerInfo.triggerId;
        this.triggerType = triggerInfo.triggerType;
        this.isApp = isApp;
    }

    @NonNull
    public final JSONObject toJson() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        // putOpt skips null values, so a missing trigger, action or correlation id leaves its key
        // out instead of writing null.
        jSONObject.putOpt("trigger_id", this.triggerId);
        jSONObject.putOpt("trigger_type", this.triggerType);
        jSONObject.putOpt("action_id", this.actionId);
        jSONObject.putOpt("correlation_id", this.correlationId);
        jSONObject.putOpt("type", this.type);
        jSONObject.putOpt("ts", Double.valueOf(this.timestamp));
        jSONObject.putOpt("is_app", Boolean.valueOf(this.isApp));
        return jSONObject;
    }
}
