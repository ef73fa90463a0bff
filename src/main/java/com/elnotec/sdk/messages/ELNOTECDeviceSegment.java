package com.elnotec.sdk.messages;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * The device segment (registration metadata) at the time of an event.
 */
public class ELNOTECDeviceSegment {
  @NonNull private final JSONObject json;

  public ELNOTECDeviceSegment(@NonNull JSONObject json) {
    this.json = json;
  }
}
