package com.garrotor.advert.payload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the current session and stores each ended session, so it can be reported later.
 */
class SessionTracker {

    private static final String PREFS = "verve_payload_session";

    private SessionSection current;

    synchronized void startSession(Context context, String type) {
        long now = System.currentTimeMillis() / 1000;
        current = new SessionSection(String.valueOf(now));
        current.type = type;
        current.start = now;
    }

    @SuppressLint("ApplySharedPref")
    synchronized void endSession(Context context) {
        if (current != null && current.end == 0) {
            current.end = System.currentTimeMillis() / 1000;
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("sessionId", current.sessionId)
                    .putString("type", current.type)
                    .putLong("start", current.start)
                    .putLong("end", current.end)
                    .commit();
        }
    }

    synchronized SessionSection getCurrentSession() {
        return current;
    }

    /**
     * @return the last ended session, null when none was stored
     */
    SessionSection loadLastSession(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.contains("sessionId")) {
            return null;
        }
        SessionSection section = new SessionSection(prefs.getString("sessionId", null));
        section.type = prefs.getString("type", "N/A");
        section.start = prefs.getLong("start", 0);
        section.end = prefs.getLong("end", 0);
        return section;
    }
}
