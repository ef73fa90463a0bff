package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.VerveLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the regions registered as geofences from the {@link EventDatabase}.
 */
class LoadEventsTask extends AsyncTask<String, Void, List<GeofenceRecord>> {

    final Context context;
    private final EventsCallback callback;

    LoadEventsTask(Context context, EventsCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    List<GeofenceRecord> load() {
        return EventDatabase.getInstance(context).loadWaypoints(true);
    }

    @Override
    protected List<GeofenceRecord> doInBackground(String... params) {
        try {
            return load();
        } catch (Throwable t) {
            VerveLog.logError("Database Exception: " + t.getMessage());
            return new ArrayList<GeofenceRecord>();
        }
    }

    @Override
    protected void onPostExecute(List<GeofenceRecord> regions) {
        deliverEvents(regions);
    }

    void deliverEvents(List<GeofenceRecord> regions) {
        callback.onEventsLoaded(regions);
    }
}
