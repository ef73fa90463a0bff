package com.garrotor.advert.adattribution;

import android.content.Context;

import com.garrotor.advert.internal.WakeLockManager;

import java.util.List;

/**
 * Loads all stored waypoint regions, holding a reference on the wake lock of the request until
 * they are delivered.
 */
class LoadEventsTaskWithTracking extends LoadEventsTask {

    private final int requestId;

    LoadEventsTaskWithTracking(Context context, EventsCallback callback, int requestId) {
        super(context, callback);
        this.requestId = requestId;
        WakeLockManager.getInstance().addWakeLockReference(requestId);
    }

    @Override
    List<GeofenceRecord> load() {
        return EventDatabase.getInstance(context).loadWaypoints(false);
    }

    @Override
    void deliverEvents(List<GeofenceRecord> regions) {
        try {
            super.deliverEvents(regions);
        } finally {
            WakeLockManager.getInstance().releaseWakeLock(requestId);
        }
    }
}
