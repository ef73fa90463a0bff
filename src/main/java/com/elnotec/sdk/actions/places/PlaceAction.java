package com.elnotec.sdk.actions.places;

import android.support.annotation.NonNull;

import com.elnotec.sdk.actions.Action;
import com.elnotec.sdk.actions.ActionCallback;
import com.elnotec.sdk.actions.ActionTrigger;
import com.elnotec.sdk.regions.RegionEvent;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.sdk.regions.SignalOriginType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A verified place visit ("event": "verified"). It is both an action and the PLACE signal that
 * entry and dwell actions match by placeId.
 */
public final class PlaceAction extends Action implements ActionCallback
{
  public String placeId;
  public String methodType;
  public String methodId;
  public double timestamp;
  public double confidence;
  public String type;
  private boolean isApp;

  public PlaceAction(@NonNull JSONObject actionJson)
    throws JSONException
  {
    super(actionJson);

    this.placeId = actionJson.getString("place_id");
    JSONObject method = actionJson.optJSONObject("method");
    if (method != null)
    {
      this.methodType = method.optString("type", null);
      this.methodId = method.optString("id", null);
    }
    this.timestamp = actionJson.optDouble("ts", 0);
    this.confidence = actionJson.optDouble("confidence", 0);
    this.type = actionJson.optString("type", "visit");
    this.isApp = actionJson.optBoolean("is_app", true);
  }

  public final boolean isApp()
  {
    return this.isApp;
  }

  @Override
  public final boolean isTriggeredBy(RegionEvent event)
  {
    return event.eventType == SignalEventType.PLACE;
  }

  @Override
  public final boolean matchesSignal(RegionEvent event)
  {
    return event.signal instanceof PlaceAction && this.placeId.equalsIgnoreCase(((PlaceAction) event.signal).placeId);
  }

  @Override
  public final boolean isEnabled()
  {
    return true;
  }

  @Override
  public final ActionTrigger getTrigger()
  {
    return new ActionTrigger(this.placeId, "place");
  }

  @Override
  public final SignalOriginType getOriginType()
  {
    return SignalOriginType.PLACE;
  }

  @NonNull
  @Override
  public final JSONObject toPublicJson()
    throws JSONException
  {
    JSONObject json = this.toJson();
    json.put("origin_type", "place");
    return json;
  }
}
