/*
 * Receives geofence broadcasts from Google Play services location and turns them into
 * GeofenceListener callbacks, one per triggering geofence, on the RegionMonitor singleton. Error
 * events are logged and dropped before dispatch.
 */
package com.elnotec.system.regions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.elnotec.system.logging.Logger2;

import java.util.List;

public final class GeofenceReceiver extends BroadcastReceiver {

    /**
     * Receives incoming intents.
     *
     * @param context An android Context
     * @param intent The incoming intent
     */

    @Override
    public final void onReceive(Context context, @NonNull Intent intent) {

        // get the geofencing event from the intent
        GeofencingEvent geofenceEvent = GeofencingEvent.fromIntent(intent);
        // get any error
        if (geofenceEvent.hasError()) {
            // On error, nothing is dispatched; only the intent's status extra is logged.
            Logger2.warn("Geofence receiver has error: " + intent.getStringExtra("com.example.android.geofence.EXTRA_GEOFENCE_STATUS"));
            return;
        }

        dispatchTransition(geofenceEvent);

    }

    /**
     * Handles only enter and exit transitions; any other type, such as dwell, is logged as a
     * warning and ignored.
     */
    private static void dispatchTransition(@NonNull GeofencingEvent geofenceEvent) {

        int transitionType = geofenceEvent.getGeofenceTransition();
        List<Geofence> triggeredGeofences = geofenceEvent.getTriggeringGeofences();

        if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
            Logger2.debug("GeoRe - Geofence Receiver received enter transition");
            // Each triggering geofence produces its own callback, carrying its request id, which
            // RegionMonitor uses as the key into regionsById.
            for (Geofence geofence : triggeredGeofences) {
                // Fetched per geofence; getListener creates the RegionMonitor singleton if it does
                // not exist yet.
                GeofenceListener listener = RegionMonitor.getListener();
                String geofenceId = geofence.getRequestId();
                // Geofences without a request id are skipped.
                if (geofenceId != null && listener != null)
                    listener.onRegionEnter(geofenceId);
            }
        } else if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
            Logger2.debug("GeoRe - Geofence Receiver received exit transition");
            for (Geofence geofence : triggeredGeofences) {
                GeofenceListener listener = RegionMonitor.getListener();
                String geofenceId = geofence.getRequestId();
                if (geofenceId != null && listener != null)
                    listener.onRegionExit(geofenceId);
            }
        } else {
            Logger2.warn("Geofence error, transition was not of type enter or exit");
        }

    }
}
