package com.elnotec.sdk.actions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.regions.RegionEvent;
import com.elnotec.system.logging.Logger2;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action fetched from the server: what it does (action_type, url), which signals it listens to
 * (signals) and when it is active. Subclasses decide which region events trigger it.
 */
public abstract class Action implements Action2
{
  public String id;
  public String name;
  public String url;
  public String actionType;
  public String description;
  public boolean stale = false;

  /**
   * Ids of the beacons, geofences, wifi networks or places this action listens to, as given.
   */
  @NonNull public Set<String> regionIds = new HashSet<>();

  /**
   * Fresh after every reset, so each firing is logged and reported under its own id.
   */
  public String correlationId = UUID.randomUUID().toString();

  @NonNull private JSONObject json;
  private boolean active;
  private boolean verified;
  @Nullable private TimeRange schedule;

  public Action(@NonNull JSONObject actionJson)
    throws JSONException
  {
    this.id = actionJson.getString("id");
    this.updateFromJson(actionJson);
  }

  /**
   * Takes the new definition of an action already held, keeping its id.
   */
  public void updateFromJson(@NonNull JSONObject actionJson)
    throws JSONException
  {
    this.json = actionJson;
    this.name = actionJson.optString("name", this.id);
    this.description = actionJson.optString("description", this.name);
    this.actionType = actionJson.getString("action_type");
    this.url = actionJson.optString("url", null);
    this.active = actionJson.optBoolean("active", true);
    this.verified = actionJson.optBoolean("verified", false);
    this.schedule = actionJson.has("schedule") ? new TimeRange(actionJson.getJSONObject("schedule")) : null;

    Set<String> ids = new HashSet<>();
    JSONArray signals = actionJson.optJSONArray("signals");
    if (signals != null)
    {
      for (int i = 0; i < signals.length(); i++)
      {
        ids.add(signals.getString(i));
      }
    }
    this.regionIds = ids;
  }

  public final String getActionType()
  {
    return this.actionType;
  }

  public final boolean isVerified()
  {
    return this.verified;
  }

  /**
   * Active unless switched off, and only inside its schedule when it has one.
   */
  public final boolean isActive()
  {
    if (!this.active)
      return false;
    if (this.schedule == null)
      return true;

    long now = System.currentTimeMillis();
    return (this.schedule.start == null || this.schedule.start <= now) && (this.schedule.end == null || now <= this.schedule.end);
  }

  public abstract boolean isTriggeredBy(RegionEvent event);

  public abstract boolean matchesSignal(RegionEvent event);

  public abstract boolean isEnabled();

  /**
   * Runs the callback at once when the event has a signal, is of this action's kind and matches
   * its signals.
   *
   * @return Whether the callback ran.
   */
  public boolean tryFire(RegionEvent event, Runnable callback)
  {
    if (event.signal == null || !this.isEnabled() || !this.isTriggeredBy(event) || !this.matchesSignal(event))
      return false;

    Logger2.debug("Firing action " + this.description);
    callback.run();
    return true;
  }

  /**
   * Called once a firing has been handled.
   */
  public void reset()
  {
    this.correlationId = UUID.randomUUID().toString();
  }

  @Override
  public JSONObject toJson()
  {
    JSONObject result = new JSONObject();
    try
    {
      result = new JSONObject(this.json.toString());
      result.put("correlation_id", this.correlationId);
    }
    catch (JSONException e)
    {
      Logger2.debug("JSON error building action " + this.id);
    }
    return result;
  }
}
