package com.garrotor.advert;

/**
 * Lets the app decide whether the SDK asks for the location permission itself.
 */
public interface LocationPermissionDelegate {

    boolean shouldAdLibraryRequestLocationPermission();
}
