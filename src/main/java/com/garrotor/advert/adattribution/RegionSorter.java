package com.garrotor.advert.adattribution;

import android.location.Location;
import android.os.AsyncTask;

import com.garrotor.advert.internal.WakeLockManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts regions by their distance from a location and keeps the nearest ones.
 */
class RegionSorter extends AsyncTask<Void, Void, List<GeofenceRecord>> {

    interface SortCallback {
        void onSorted(List<GeofenceRecord> regions);
    }

    private final List<GeofenceRecord> regions;
    private final Location location;
    private final int limit;
    private final SortCallback callback;
    private final int requestId;

    RegionSorter(List<GeofenceRecord> regions, Location location, int limit, SortCallback callback, int requestId) {
        this.regions = new ArrayList<GeofenceRecord>(regions);
        this.location = location;
        this.limit = limit;
        this.callback = callback;
        this.requestId = requestId;
        WakeLockManager.getInstance().addWakeLockReference(requestId);
    }

    @Override
    protected List<GeofenceRecord> doInBackground(Void... params) {
        return sort();
    }

    List<GeofenceRecord> sort() {
        final float[] result = new float[1];
        Collections.sort(regions, new Comparator<GeofenceRecord>() {
            @Override
            public int compare(GeofenceRecord a, GeofenceRecord b) {
                return Float.compare(distance(a), distance(b));
            }

            private float distance(GeofenceRecord record) {
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        record.getLatitude(), record.getLongitude(), result);
                return result[0];
            }
        });
        return new ArrayList<GeofenceRecord>(regions.subList(0, Math.min(limit, regions.size())));
    }

    @Override
    protected void onPostExecute(List<GeofenceRecord> sorted) {
        try {
            callback.onSorted(sorted);
        } finally {
            WakeLockManager.getInstance().releaseWakeLock(requestId);
        }
    }
}
