package com.elnotec.sdk.actions;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convenience class for describing an object that causes an action to fire. In the most common case
 * this will be region with a certain event type
 */
public final class ActionTrigger
{
  public ActionTrigger(String id, String type)
  {
    this.triggerId = id;
    this.triggerType = type;
  }

  public String triggerId;
  public String triggerType;

  @NonNull
  public final JSONObject toJson()
    throws JSONException
  {
    JSONObject json = new JSONObject();
    // putOpt skips null values, so a null type or id is left out of the JSON instead of being
    // written as null.
    json.putOpt("trigger_type", triggerType);
    json.putOpt("trigger_id", triggerId);

    return json;
  }
}
