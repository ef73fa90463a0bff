package com.elnotec.sdk.messages;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.regions.SignalOriginType;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Public view of the signal of an event: a beacon, geofence, wifi network or place.
 */
public class ELNOTECSignal {
  @NonNull private final JSONObject json;

  public ELNOTECSignal(@NonNull JSONObject json) {
    this.json = json;
  }

  @Nullable
  public String getId() {
    return json.optString("id", null);
  }

  @Nullable
  public String getName() {
    return json.optString("name", null);
  }

  @Nullable
  public SignalOriginType getType() {
    return SignalOriginType.parse(json.optString("origin_type", null));
  }

  /**
   * The origin type in lower case, as action triggers name it ("beacon", "geofence", ...).
   */
  @Nullable
  public String getTypeDescription() {
    SignalOriginType type = getType();
    return type != null ? type.name().toLowerCase(Locale.ENGLISH) : null;
  }
}
