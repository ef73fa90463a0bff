/*
 * Asks Google Play services whether the device's location settings meet a location request. If the
 * user can fix them, it shows the settings resolution dialog from the calling Activity. The
 * outcome goes to a LocationDialogCallback as SETTINGS_REQUEST_MADE or SETTINGS_ERROR. The
 * callback is kept in a field, so the asynchronous connection and settings listeners report to
 * whichever callback was passed last. Settings that already meet the request report nothing.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.garrotor.advert.permissions.PermissionHelper;

/**
 * Asks the user to enable location through the Google location settings dialog.
 */
public class LocationDialogHandler {

    /**
     * Request code for startResolutionForResult. The user's choice in the dialog comes back to the
     * Activity's onActivityResult with this code, not to this class.
     */
    private final int YGG_LOC_REQUEST_FORCE = 9092;

    /**
     * Set to true once the dialog has been started. Nothing shown here resets it, so one handler
     * instance starts the dialog at most once.
     */
    private boolean requestInProgress = false;
    private LocationDialogCallback callback;

    public enum LocationDialogResult {
        SETTINGS_REQUEST_MADE,
        SETTINGS_ERROR
    }


    public void showLocationDialog(final Context context, LocationDialogCallback callback) {

        // Only an Activity can show the resolution dialog. A non-Activity context is told
        // SETTINGS_ERROR here, and the settings check below is skipped.
        if (!(context instanceof Activity) && callback != null) {
            callback.locationDialogResult(LocationDialogResult.SETTINGS_ERROR);
            return;
        }
        // A non-Activity context with a null callback still reaches this point. A later
        // RESOLUTION_REQUIRED result then fails the Activity cast, and that failure is caught.
        requestLocationSettings(context, callback);
    }


    private void requestLocationSettings(final Context context, LocationDialogCallback callback) {
        // A later call overwrites this field, so results still pending from an earlier call go to
        // the newer callback.
        this.callback = callback;

        // Connection events are ignored. The settings check below is queued right after connect()
        // without waiting for onConnected.
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {}

            @Override
            public void onConnectionSuspended(int i) {}
        };

        GoogleApiClient.OnConnectionFailedListener connectionFailedCheck = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                if (LocationDialogHandler.this.callback != null) {
                    LocationDialogHandler.this.callback.locationDialogResult(LocationDialogResult.SETTINGS_ERROR);
                }
            }
        };

        GoogleApiClient googleApiClient = null;
        boolean clientBuilt = false;
        // Any Throwable, including a linkage error when Play services is not available at run
        // time, leaves clientBuilt false, and no callback is made.
        try {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedCheck)
                    .build();
            googleApiClient.connect();
            clientBuilt = true;
        } catch (Throwable t) {
        }

        if (googleApiClient != null && clientBuilt) {

            final LocationRequest locRequest = LocationRequest.create();
            // The app's declared permission sets the accuracy that the dialog asks for: high
            // accuracy when fine location is declared, low power otherwise.
            if (PermissionHelper.isFineLocationDeclared(context)) {
                locRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            } else {
                locRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            }

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locRequest)
                    .setAlwaysShow(true);

            // The raw ResultCallback receives a plain Result, which is cast to
            // LocationSettingsResult before it is handled.
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(@NonNull Result result) {
                    handleSettingsResult((LocationSettingsResult) result);
                }

                public void handleSettingsResult(@NonNull LocationSettingsResult locationSettingsResult) {
                    Status status = locationSettingsResult.getStatus();
                    // Only these two codes are handled. SUCCESS and every other code fall through
                    // without any callback.
                    switch (status.getStatusCode()) {

                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            if (LocationDialogHandler.this.callback != null) {
                                LocationDialogHandler.this.callback.locationDialogResult(LocationDialogResult.SETTINGS_ERROR);
                            }

                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try { /* the context may not be an Activity or the dialog may fail to show */
                                // Keeps repeated results from showing the dialog twice.
                                // SETTINGS_REQUEST_MADE is reported after the dialog is
                                // shown; if showing throws, SETTINGS_ERROR is reported.
                                if (!requestInProgress) {
                                    /* Request to show the dialog prompt */
                                    requestInProgress = true;
                                    // This cast is the reason the call sits inside the try block.
                                    // A context that is not an Activity throws here and is
                                    // reported as SETTINGS_ERROR.
                                    status.startResolutionForResult((Activity) context, YGG_LOC_REQUEST_FORCE);

                                    if (LocationDialogHandler.this.callback != null) {
                                        LocationDialogHandler.this.callback.locationDialogResult(LocationDialogResult.SETTINGS_REQUEST_MADE);
                                    }
                                }
                            } catch (Exception tex) {
                                if (LocationDialogHandler.this.callback != null) {
                                    LocationDialogHandler.this.callback.locationDialogResult(LocationDialogResult.SETTINGS_ERROR);
                                }
                            }
                            break;

                    }
                }
            });
        }
    }
}
