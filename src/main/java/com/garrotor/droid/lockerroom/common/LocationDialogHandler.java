/*
 * Limits the SDK location prompt so that, once a settings request has been made, no new prompt is
 * tried for a day, and reports the user's answer. handleLocation checks the stored last-shown
 * time, asks VerveAdSDK to show the dialog, and stamps the time from its callback. The hosting
 * activity must pass its results to handleActivityResult, which reacts only to its own request
 * code.
 */
package com.garrotor.droid.lockerroom.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garrotor.advert.LocationDialogCallback;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.droid.lockerroom.managers.PageviewHandler;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

public class LocationDialogHandler {

    /**
     * Taken from the application singleton at construction, so VerveApplication must already
     * provide its logger when this handler is created.
     */
    private EventLogger eventLogger;

    public LocationDialogHandler() {
        this.eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    private static final int LOCATION_SETTINGS_REQUEST_CODE = 9092;
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * Shows the location dialog if it was not shown within the last day.
     */
    public void handleLocation(Context context) {
        // Returns while less than a day has passed. Example: last shown at time T and now T plus
        // 23 hours gives T+24h >= T+23h, so it returns. At exactly T plus 24 hours it still
        // returns, and only after that does it go on.
        if (SettingsManager.getInstance().getLocationDialogLastShown() + ONE_DAY_MILLIS >=
                System.currentTimeMillis()) {
            return;
        }

        eventLogger.logDebugOther("LocationDialogHandler-handleLocation", "Time criteria passed for location dialog!");

        VerveAdSDK.instance().showLocationDialog(context, new LocationDialogCallback() {
            @Override
            public void locationDialogResult(com.garrotor.advert.LocationDialogHandler.LocationDialogResult result) {
                switch (result) {
                    // Only this result stamps the time, so after SETTINGS_ERROR or any other
                    // result the next call tries the dialog again at once.
                    case SETTINGS_REQUEST_MADE:
                        SettingsManager.getInstance().setLocationDialogLastShown(System.currentTimeMillis());
                        eventLogger.logDebugOther("LocationDialogHandler-handleLocation", "Location dialog was shown!");
                        break;
                    case SETTINGS_ERROR:
                        eventLogger.logDebugOther("LocationDialogHandler-handleLocation", "Location Settings Dialog: ERROR!");
                }
            }
        });
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOCATION_SETTINGS_REQUEST_CODE) {

            // Result codes other than OK and CANCELED are neither logged nor reported.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    eventLogger.logDebugOther("LocationDialogHandler-handleActivityResult", "User accepted settings change!");
                    VerveApplication.getInstance().getCAPI().reportLocationDialog(PageviewHandler.AllowLocationAction.ALLOW_LOCATION);
                    break;
                case Activity.RESULT_CANCELED:
                    eventLogger.logDebugOther("LocationDialogHandler-handleActivityResult", "User denied settings change!");
                    VerveApplication.getInstance().getCAPI().reportLocationDialog(PageviewHandler.AllowLocationAction.DISALLOW_LOCATION);
                    break;
            }
        }
    }
}
