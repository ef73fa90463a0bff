// Stand-in for Play services' LocationServices: the fused location, geofencing and settings APIs of LocationEngine.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    private static final LocationEngine ENGINE = new LocationEngine();

    public static final Api<Api.NoOptions> API = new Api<>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = ENGINE;
    public static final GeofencingApi GeofencingApi = ENGINE;
    public static final SettingsApi SettingsApi = ENGINE;

    private LocationServices() {
    }

    public static void release(GoogleApiClient client) {
        ENGINE.release(client);
    }
}
