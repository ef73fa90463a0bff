package com.garrotor.advert.adattribution;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the attribution data: the waypoint regions fetched from the regions server
 * (with a flag for the ones registered as geofences) and the events waiting to be posted.
 */
class EventDatabase extends SQLiteOpenHelper {

    private static final String NAME = "verve_attribution.db";
    private static final int VERSION = 1;
    private static final String WAYPOINTS = "waypoints";
    private static final String EVENTS = "events";

    private static EventDatabase instance;

    static synchronized EventDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new EventDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private EventDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + WAYPOINTS + " (id TEXT PRIMARY KEY, name TEXT, latitude REAL, longitude REAL,"
                + " radius REAL, weight INTEGER, capacity INTEGER, guid TEXT, major INTEGER, minor INTEGER, rssi TEXT,"
                + " registered INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE " + EVENTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + WAYPOINTS);
        db.execSQL("DROP TABLE IF EXISTS " + EVENTS);
        onCreate(db);
    }

    /**
     * Replaces the stored waypoints with the fetched ones; the registered flags of regions that
     * are kept stay.
     */
    synchronized void saveWaypoints(List<Object> waypoints) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            List<String> registered = readIds(db, "registered = 1");
            db.delete(WAYPOINTS, null, null);
            if (waypoints != null) {
                for (Object waypoint : waypoints) {
                    ContentValues values = ((GeofenceRecord) waypoint).toContentValues();
                    values.put("registered", registered.contains(values.getAsString("id")) ? 1 : 0);
                    db.insertWithOnConflict(WAYPOINTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Marks the regions with the ids as the registered geofences, and no other.
     */
    synchronized void updateGeofences(String[] ids) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cleared = new ContentValues();
            cleared.put("registered", 0);
            db.update(WAYPOINTS, cleared, null, null);
            if (ids != null) {
                ContentValues set = new ContentValues();
                set.put("registered", 1);
                for (String id : ids) {
                    db.update(WAYPOINTS, set, "id = ?", new String[]{id});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private List<String> readIds(SQLiteDatabase db, String selection) {
        List<String> ids = new ArrayList<String>();
        Cursor cursor = db.query(WAYPOINTS, new String[]{"id"}, selection, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * @param registeredOnly only the regions registered as geofences
     */
    synchronized List<GeofenceRecord> loadWaypoints(boolean registeredOnly) {
        List<GeofenceRecord> records = new ArrayList<GeofenceRecord>();
        Cursor cursor = getReadableDatabase().query(WAYPOINTS, null, registeredOnly ? "registered = 1" : null,
                null, null, null, null);
        try {
            CursorReader reader = new CursorReader(cursor);
            while (cursor.moveToNext()) {
                boolean beacon = reader.getString("guid", null) != null || reader.getString("rssi", null) != null;
                try {
                    records.add(beacon ? new BeaconRegion(reader) : new GeofenceRecord(reader));
                } catch (IllegalArgumentException ignore) {
                }
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    synchronized void saveEvents(List<AdEvent2> events) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (AdEvent2 event : events) {
                ContentValues values = new ContentValues();
                values.put("event", event.toJson().toString());
                db.insert(EVENTS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @return up to limit events, oldest first, with their row ids in rowIds
     */
    synchronized List<AdEvent2> loadEvents(int limit, List<Long> rowIds) {
        List<AdEvent2> events = new ArrayList<AdEvent2>();
        Cursor cursor = getReadableDatabase().query(EVENTS, new String[]{"_id", "event"}, null, null, null, null,
                "_id", String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                try {
                    events.add(AdEvent2.fromJson(new JSONObject(cursor.getString(1))));
                    rowIds.add(cursor.getLong(0));
                } catch (JSONException ignore) {
                }
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    synchronized void deleteEvents(List<Long> rowIds) {
        SQLiteDatabase db = getWritableDatabase();
        for (Long rowId : rowIds) {
            db.delete(EVENTS, "_id = ?", new String[]{String.valueOf(rowId)});
        }
    }
}
