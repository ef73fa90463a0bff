package com.garrotor.advert.location;

import android.location.Location;

/**
 * Interface exposed by the {@link LocationProvider} to allow sending location data.
 */
interface LocationSink {

    /**
     * Handles the location data by saving it and calling the registered location callback.
     *
     * @param location the location data to be distributed
     */
    void onLocation(Location location, boolean fromStorage,
                    LocationProvider.ProviderType sourceType);
}
