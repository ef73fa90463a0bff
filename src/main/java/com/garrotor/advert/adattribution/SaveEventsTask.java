package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.VerveLog;

import java.util.List;

/**
 * Saves attribution events in the {@link EventDatabase}.
 */
class SaveEventsTask extends AsyncTask<String, Void, Void> {

    private final Context context;
    private final List<AdEvent2> events;

    SaveEventsTask(Context context, List<AdEvent2> events) {
        this.context = context;
        this.events = events;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            EventDatabase.getInstance(context).saveEvents(events);
        } catch (Throwable t) {
            VerveLog.logError("Database Exception: " + t.getMessage());
        }
        return null;
    }
}
