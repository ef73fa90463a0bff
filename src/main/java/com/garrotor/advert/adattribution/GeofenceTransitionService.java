/*
 * Handles geofencing intents, turning enter and exit transitions into attribution events for each
 * triggering geofence. IntentService runs onHandleIntent on a worker thread, one intent at a time.
 */
package com.garrotor.advert.adattribution;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class GeofenceTransitionService extends IntentService {

    public GeofenceTransitionService() {
        super("GeofenceTransitionService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Intents that carry no geofencing event give null and are ignored, as are events flagged
        // with an error.
        if (geofencingEvent != null) {
            if (geofencingEvent.hasError()) {
                geofencingEvent.getErrorCode();
            } else {
                List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();

                if (triggeredGeofences != null && !triggeredGeofences.isEmpty()) {
                    // Collects the request id of each triggering geofence, so one event is saved
                    // per id; for example, entering two overlapping regions yields two ENTER
                    // events.
                    String[] geofenceIds = new String[triggeredGeofences.size()];
                    for (int i = 0; i < triggeredGeofences.size(); i++) {
                        geofenceIds[i] = triggeredGeofences.get(i).getRequestId();
                    }

                    switch (geofencingEvent.getGeofenceTransition()) {
                        case Geofence.GEOFENCE_TRANSITION_ENTER: {
                            // The location is passed as null because ids are always present on
                            // this path.
                            SupportServiceUtils.dispatchGeofenceEvent(getApplicationContext(), AdEvent2.EventType.ENTER, EventSource.REGION, geofenceIds, null);
                        }
                        break;
                        case Geofence.GEOFENCE_TRANSITION_EXIT: {
                            SupportServiceUtils.dispatchGeofenceEvent(getApplicationContext(), AdEvent2.EventType.EXIT, EventSource.REGION, geofenceIds, null);
                        }
                        break;
                        // Any other transition, such as dwell, produces no event.
                        default:
                            break;
                    }
                }
            }
        }
    }

}
