package com.elnotec.sdk.messages;

import android.location.Location;
import android.support.annotation.Nullable;

import com.elnotec.sdk.actions.Action2;
import com.elnotec.sdk.location.LocationFix;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable snapshot of an event. Signal, action and segment are kept as JSON strings, so each
 * getter parses again and returns a new object on every call.
 */
public class ROXEventInfo implements Serializable {
  private String signalJson;
  private String actionJson;
  private String segmentJson;

  private long timestamp;

  private double longitude;
  private double latitude;
  private float accuracy;

  public ROXEventInfo(Action2 sig, Action2 ac, JSONObject segment, LocationFix loc) {
    this.signalJson = sig.toJson().toString();
    this.actionJson = ac.toJson().toString();
    this.segmentJson = segment.toString();
    this.longitude = loc.longitude;
    this.latitude = loc.latitude;
    this.accuracy = loc.accuracy;
    // The timestamp is taken at construction, in milliseconds since the epoch, not from the
    // location fix.
    this.timestamp = System.currentTimeMillis();
  }

  /**
   * Returns null when the stored string does not parse as JSON. The other two getters work the
   * same way.
   */
  @Nullable
  public ELNOTECSignal getELNOTECSignal() {
    try {
      JSONObject sigJson = new JSONObject(this.signalJson);
      return new ELNOTECSignal(sigJson);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }
  @Nullable
  public ELNOTECAction getELNOTECAction() {
    try {
      JSONObject acJson = new JSONObject(this.actionJson);
      return new ELNOTECAction(acJson);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }
  @Nullable
  public ELNOTECDeviceSegment getELNOTECDeviceSegment() {
    try {
      JSONObject segmentJson = new JSONObject(this.segmentJson);
      return new ELNOTECDeviceSegment(segmentJson);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  /**
   * Builds a new Location on each call with provider "ELNOTEC". Only latitude, longitude and
   * accuracy are restored.
   */
  public Location getEventLocation() {
    Location loc = new Location("ELNOTEC");
    loc.setLatitude(latitude);
    loc.setLongitude(longitude);
    loc.setAccuracy(accuracy);
    return loc;
  }
}
