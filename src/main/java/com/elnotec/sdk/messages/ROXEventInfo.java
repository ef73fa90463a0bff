/*
 * Snapshot of one event for serialization: signal, action and segment are kept as JSON text beside
 * the location's coordinates and accuracy and the creation time. Getters parse the text again on
 * each call into ELNOTEC types, returning null when parsing fails, and getEventLocation rebuilds
 * an Android Location from the stored numbers.
 */
package com.elnotec.sdk.messages;

import android.location.Location;
import android.support.annotation.Nullable;

import com.elnotec.sdk.actions.Action2;
import com.elnotec.sdk.location.LocationFix;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ROXEventInfo implements Serializable {
  private String signalJson;
  private String actionJson;
  private String segmentJson;

  private long timestamp;

  private double longitude;
  private double latitude;
  private float accuracy;

  /**
   * Storing JSON text instead of Action2 or JSONObject leaves only strings and primitives, which
   * Java serialization can write; timestamp is wall-clock milliseconds taken when the object is
   * built.
   */
  public ROXEventInfo(Action2 signal, Action2 action, JSONObject segment, LocationFix location) {
    this.signalJson = signal.toJson().toString();
    this.actionJson = action.toJson().toString();
    this.segmentJson = segment.toString();
    this.longitude = location.longitude;
    this.latitude = location.latitude;
    this.accuracy = location.accuracy;
    this.timestamp = System.currentTimeMillis();
  }

  /**
   * Each call returns a new object; a JSONException is printed and turned into a null result.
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
    Location location = new Location("ELNOTEC");
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(accuracy);
    return location;
  }
}
