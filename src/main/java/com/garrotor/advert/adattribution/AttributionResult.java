package com.garrotor.advert.adattribution;

/**
 * Result of a geofence operation of the {@link GeofenceManager}.
 */
interface AttributionResult {

    void onComplete(GeofenceManager.GeofenceOperation operation);

    void onFailure(GeofenceManager.GeofenceOperation operation, Exception error);
}
