/*
 * Builds a circular geofence region from JSON and implements both Action2 and ActionCallback. The
 * constructor reads the location, name, app flag, tags and id, and derives an ActionTrigger from
 * them. It then wraps the circle in one never-expiring Play services Geofence whose request id is
 * the region id. verifyEntry and verifyExit gate transitions on the REQUIRE_GEOFENCE_VERIFICATION
 * feature: they accept when it is off and otherwise check the given Location with a
 * GeofenceVerifier built from EngineSettings. toJson and toPublicJson return the same public
 * model.
 */
package com.elnotec.sdk.regions.geofence;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.location.Geofence;
import com.elnotec.sdk.actions.Action2;
import com.elnotec.sdk.actions.ActionCallback;
import com.elnotec.sdk.actions.ActionTrigger;
import com.elnotec.sdk.regions.SignalOriginType;
import com.elnotec.sdk.engine.EngineSettings;
import com.elnotec.sdk.engine.FeatureSet;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.regions.MonitoredRegion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeofenceRegion extends MonitoredRegion implements Action2, ActionCallback {

  public List<Geofence> geofences; // Geofence objects for Google Play services

  // Attributes
  private JSONArray tags;
  private boolean isApp;
  private String name;
  private ActionTrigger origin;

  public double latitude;
  public double longitude;
  public float radius;

  public GeofenceRegion(@NonNull final JSONObject json) throws JSONException {
    super();

    // Mark as GEO region type
    originType = OriginType.GEO;

    // Location Data
    // The location object and its lat, lon and radius are all required, and a missing one throws
    // JSONException.
    final JSONObject loc = json.getJSONObject("location");
    latitude = loc.getDouble("lat");
    longitude = loc.getDouble("lon");
    radius = (float) loc.getDouble("radius");

    // Main attributes
    name = json.getString("name");
    // is_app defaults to true when absent, while meta and meta.tags are required and throw
    // JSONException if missing.
    isApp = json.optBoolean("is_app", true);
    tags = json.getJSONObject("meta").getJSONArray("tags");
    // The id is uppercased, and that same value becomes the trigger id and the Geofence request
    // id.
    id = json.getString("id").toUpperCase();
    origin = new ActionTrigger(id, "geofence");

    final Geofence fence = new Geofence.Builder()
            .setRequestId(id) // geofence id
            .setTransitionTypes(3)
            .setCircularRegion(latitude, longitude, radius) // location thresholds
            .setExpirationDuration(Geofence.NEVER_EXPIRE) // expiration: forever
            .build();

    final List<Geofence> fences = new ArrayList<>();
    fences.add(fence);
    geofences = fences;
  }

  /**
   * @return Public model for this geofence
   */
  @NonNull
  @Override
  public final JSONObject toJson() {
    final JSONObject json = new JSONObject();
    try {
      json.putOpt("id", id);
      json.putOpt("lat", latitude);
      json.putOpt("lon", longitude);
      json.putOpt("radius", radius);
      json.putOpt("is_app", isApp);
      // putOpt skips null values; a JSONException, such as one from a non-finite coordinate, is
      // logged and the partly filled object is returned.
      json.putOpt("tags", tags);
      json.putOpt("name", name);
      json.putOpt("origin_type", "geofence");
    } catch (JSONException ex) {
      Logger2.debug("JSON Exception creating public geofence");
    }
    return json;
  }

  public final Boolean verifyEntry(@Nullable final Location results) {
    // With verification off, entry is accepted even when the location is null.
    if (!FeatureSet.getInstance().isEnabled(FeatureSet.Feature.REQUIRE_GEOFENCE_VERIFICATION)) {
      return true;
    }

    Logger2.debug("GRgn - Attempt to Verify Entry to Region: " + id);

    // Abort if location passed from intent is null
    if (results == null) {
      return false;
    }

    try {
      // Verify using results and engine settings
      final EngineSettings settings = EngineSettings.getInstance();
      // A new verifier is made on each call, so its cached results never carry over between
      // events.
      final GeofenceVerifier verifier = new GeofenceVerifier(this, results, settings);
      return verifier.verify();
    } catch (MissingApplicationIdException e) {
      Logger2.debug("Trying to verify region event, but no application id has been provided SDK should not be functional");
      return false;
    }
  }

  public final Boolean verifyExit(@Nullable final Location results) {
    if (!FeatureSet.getInstance().isEnabled(FeatureSet.Feature.REQUIRE_GEOFENCE_VERIFICATION)) {
      return true;
    }

    Logger2.debug("GRgn - Attempt to Verify Exit to Region: " + id);

    // Abort if location passed from intent is null
    if (results == null) {
      return false;
    }

    try {
      // Verify using results and engine settings
      final EngineSettings settings = EngineSettings.getInstance();
      final GeofenceVerifier verifier = new GeofenceVerifier(this, results, settings);

      // As shown, isLocationFresh always returns true, so this branch always runs.
      if (GeofenceVerifier.isLocationFresh()) {

        // outsideRange is null on a newly made verifier, so the distance test always runs here.
        if (verifier.outsideRange == null) {
          final double distance = GeofenceVerifier.toLocation(verifier.region.latitude, verifier.region.longitude).distanceTo(verifier.location);
          final double accuracy = verifier.location.getAccuracy();

          double actDist;
          // The threshold depends on whether entry would verify. If verify fails, accuracy counts
          // once; if it passes, accuracy is scaled by rangeScale. With radius 100, accuracy 20 and
          // rangeScale 2, the thresholds are 120 and 140, so a distance of 130 confirms exit only
          // in the first case.
          if (!verifier.verify()) {
            // @TODO should probably account for location quality here
            actDist = accuracy + verifier.region.radius;

          } else {
            actDist = (accuracy * verifier.rangeScale) + verifier.region.radius;
          }

          // The comparison is strictly greater, so a device exactly at the threshold is not
          // counted as outside.
          verifier.outsideRange = distance > actDist;
        }

        Logger2.debug("GRV - User Location " + ((verifier.outsideRange) ? "confirmed" : "NOT confirmed") + " outside actionable range");
        return verifier.outsideRange;

      } else {
        // Just-in-time location was too old to properly qualify
        return false;
      }

    } catch (MissingApplicationIdException e) {
      Logger2.debug("Trying to verify region event, but no application id has been provided SDK should not be functional");
      return false;
    }
  }

  //region ACTION OVERRIDES -------------------------------------------------------------------------------------------------------------------------------------->

  @Override
  public final ActionTrigger getTrigger() {
    // Returns the trigger built in the constructor from the id and the type geofence.
    return origin;
  }

  @NonNull
  @Override
  public final JSONObject toPublicJson() throws JSONException {
    return toJson();
  }

  @Override
  public final boolean isApp() {
    return isApp;
  }

  @Override
  public final SignalOriginType getOriginType() {
    return SignalOriginType.GEOFENCE;
  }

  //endregion <ACTION OVERRIDES-------------------------------------------------------------------------------------------------------------------------------------

}
