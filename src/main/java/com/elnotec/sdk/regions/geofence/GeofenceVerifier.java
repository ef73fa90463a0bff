package com.elnotec.sdk.regions.geofence;

import android.location.Location;
import android.support.annotation.NonNull;

import com.elnotec.sdk.engine.EngineSettings;
import com.elnotec.system.logging.Logger2;

/**
 * class determining if a location event has verified a region
 */
public final class GeofenceVerifier {

  // Multiplier applied to the region radius and to the location accuracy
  // when verifying an entry
  private double sizeFactor;

  // Multiplier applied to the location accuracy when verifying an exit
  double rangeScale;

  private double extraMargin;

  // The device location to verify
  Location location;

  // The region to verify
  GeofenceRegion region;

  // Cached results
  private Boolean accurate = null;
  private Boolean withinRange = null;
  /**
   * Package-visible so that verifyExit can fill this cache.
   */
  Boolean outsideRange = null;

  /**
   * @param region   Region to verify
   * @param location The location of the device when intent delivered
   */
  public GeofenceVerifier(final GeofenceRegion region, final Location location, @NonNull final EngineSettings settings) {
    this.location = location;
    this.region = region;

    // Import region verification settings
    sizeFactor = settings.accuracyRadius;
    rangeScale = settings.locationThreshold;
    extraMargin = settings.dwellSeconds;
  }

  /**
   * Entry holds only if accuracy is below radius * sizeFactor and the distance to the centre is
   * below accuracy * sizeFactor + radius. Example: radius 100, sizeFactor 1.5, accuracy 30 gives
   * 30 < 150, so entry holds under 145. Both results are cached per instance.
   */
  @NonNull
  public final Boolean verify() {
    if (isLocationFresh()) {

      if (accurate == null) {
        final double sumRadius = region.radius * this.sizeFactor;
        // The comparison is strict, so accuracy equal to the scaled radius counts as inaccurate.
        accurate = (location.getAccuracy() < sumRadius);
      }

      Logger2.debug(
              "GRV - User Location " +
                      (accurate ? "" : "NOT") +
                      " accurate for region size w/ acc: " + location.getAccuracy()
      );

      // If is location is accurate
      if (accurate) {

        if (withinRange == null) {
          // We test the distance from the device location to the geofence center against
          // (Accuracy * sizeFactor + radius)
          final double distance = toLocation(region.latitude, region.longitude).distanceTo(location);
          // distanceTo returns metres, so radius and accuracy are treated as metres too.
          final double actDist = location.getAccuracy() * this.sizeFactor + region.radius;
          withinRange = (distance < actDist);

          Logger2.debug("GRV - User Location " +
                          (withinRange ? "confirmed" : "NOT") +
                          " within actionable range, distance: " + distance + " actDist: " + actDist
          );
        }

        return withinRange;
      }

      return false;
    }

    // Too old
    return false;
  }

  /**
   * Places a lat and lon into a {@link Location} object
   */
  @NonNull
  static Location toLocation(final double lat, final double lon) {
    // The provider name is empty, and only the coordinates matter for distanceTo.
    final Location loc = new Location("");
    loc.setLatitude(lat);
    loc.setLongitude(lon);
    return loc;
  }

  /**
   * This always returns true, so every location passes as fresh.
   */
  static Boolean isLocationFresh() {
    Logger2.debug("GRV - BY PASSING LOCATION AGE CHECK");
    return true;
  }

}
