/*
 * Callback for fixes; isFinished tells LocationManager to drop it.
 */
package com.elnotec.sdk.location;

import android.location.Location;

public interface LocationUpdateListener {
    void onLocationUpdate(Location location);
    boolean isFinished();
    String getDescription();
}
