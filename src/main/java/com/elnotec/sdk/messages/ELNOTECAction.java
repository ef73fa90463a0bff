package com.elnotec.sdk.messages;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.actions.ActionTriggerEvent;

import org.json.JSONObject;

/**
 * Public view of the action of an event: a fired action, or the plain entry or exit of a logged
 * region event.
 */
public class ELNOTECAction {
  @NonNull private final JSONObject json;

  public ELNOTECAction(@NonNull JSONObject json) {
    this.json = json;
  }

  @Nullable
  public String getId() {
    return json.optString("id", null);
  }

  @Nullable
  public String getCorrelationId() {
    return json.optString("correlation_id", null);
  }

  @Nullable
  public ActionTriggerEvent getTriggerEvent() {
    return ActionTriggerEvent.fromEvent(json.optString("event", null));
  }
}
