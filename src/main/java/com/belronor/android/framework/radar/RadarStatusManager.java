/*
 * Polls a radar status endpoint on one background thread every five minutes and keeps the statuses
 * of sites whose layer id was registered through addRadarAttributes. It persists those statuses to
 * shared preferences and sends a local broadcast when the set is ready or has changed. start
 * restores the last saved set on a separate thread and schedules polling; stop cancels the
 * polling. Registration has to come before polling, because parsing drops sites whose layer id is
 * not a key of the static attribute map, and every instance shares that map. mStatusPolled, read
 * and written under the instance lock, keeps a late restore from overwriting a set a poll has
 * already produced.
 */
package com.belronor.android.framework.radar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.exception.ConnectionException;
import com.belronor.android.framework.map.settings.MapConfigInfo;
import com.belronor.android.framework.map.settings.rasterlayer.SweepArmSpeed;
import com.belronor.android.framework.utils.ObjUtils;
import com.belronor.android.framework.utils.ServiceUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadarStatusManager {

    private static final String RADAR_STATUS_URL = "https://radar-status.example/201303/%s/%s/radarinfo/status";
    /**
     * With fixed-delay scheduling this gap runs from the end of one poll to the start of the next,
     * so a slow request pushes later polls back.
     */
    private static final long RADAR_STATUS_INTERVAL_MILLI = 5 * 60 * 1000; // 5 minutes

    /**
     * Broadcast action; its extra carries RADAR_STATUS_CHANGED when a poll replaced the set, else
     * RADAR_STATUS_READY.
     */
    public static final String INTENT_RADAR_STATUS = "radarStatus";
    public static final String INTENT_RADAR_STATUS_EXTRA = "radarStatus";

    public static final String RADAR_STATUS_CHANGED = "radarStatusChanged";
    public static final String RADAR_STATUS_READY = "radarStatusReady";

    /**
     * Preference key holding one saveToString line per stored status.
     */
    private static final String PREF_KEY_STATUS_SET = "radarStatusSet";

    private static String TAG = RadarStatusManager.class.getSimpleName();

    private final String mMapId;
    private final String mMemberId;
    private final Context mContext;
    private final ScheduledThreadPoolExecutor mScheduler;

    //container for current radar stations info. Key is tesseraId
    private Map<String, RadarStatus> mRadarStatusSet = new HashMap<>();
    // Guarded by this; once a poll has produced a set, a restore no longer replaces it.
    private boolean mStatusPolled;

    /**
     * Kept so stop can cancel the scheduled polling.
     */
    private ScheduledFuture<?> mRadarStatusFuture;

    /**
     * Non-null exactly while polling is scheduled, so it also serves as the started flag for start
     * and stop.
     */
    private RadarStatusReceiver mRadarStatusReceiver;
    private final SharedPreferences mPref;

    /**
     * Static and keyed by tesseraId, so registrations are shared by every manager; registering the
     * same id again replaces the earlier attributes.
     */
    private static final Map<String, RadarAttributes> mRadarAttributes = new HashMap<>();

    public static void addRadarAttributes(final String tesseraId,
                                          final String radarName, final SweepArmSpeed sweepArmSpeed, final
                                          float sweepArmTransparency, final int sweepArmTint) {
        mRadarAttributes.put(tesseraId, new RadarAttributes(tesseraId, radarName, sweepArmSpeed, sweepArmTransparency, sweepArmTint));
    }

    /**
     * The single-thread pool means polls never overlap; the preferences file is named after
     * INTENT_RADAR_STATUS.
     */
    public RadarStatusManager(final Context context, @NonNull final String memberId, @NonNull final String mapId) {
        mContext = context;
        mScheduler = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
        mPref = mContext.getSharedPreferences(INTENT_RADAR_STATUS, Context.MODE_PRIVATE);
        mMemberId = memberId;
        mMapId = mapId;
    }

    @WorkerThread
    private boolean getRadarServerStatus() {
        boolean result = true;
        try {
            String url = String.format(RADAR_STATUS_URL, mMemberId, mMapId);
            final String json = ServiceUtils.loadResourceAsString(url, "UTF-8");
            if (!TextUtils.isEmpty(json)) {
                MapConfigInfo.d(TAG, "json length=" + json.length());
                try {
                    final JSONObject jsonObj = new JSONObject(json);
                    if (0 != jsonObj.length()) {
                        parseRadarStatusJson(jsonObj);
                    } else {
                        result = false;
                        MapConfigInfo.e(TAG, url + ", no radar status data");
                    }
                } catch (JSONException e) {
                    result = false;
                    MapConfigInfo.e(TAG, url, e);
                }
            } else {
                result = false;
                MapConfigInfo.e(TAG, url + ", no radar status data");
            }
        } catch (ConnectionException e) {
            result = false;
            MapConfigInfo.e(TAG, RADAR_STATUS_URL, e);
        }

        return result;
    }

    /**
     * Reads preferences on a new thread, off the caller's thread. If no set was ever saved it does
     * nothing and sends no broadcast. Lines that createFrom rejects are skipped, and when two
     * lines share a tesseraId, whichever the set yields last is kept.
     */
    private void loadSavedRadarStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Set<String> prefSet = mPref.getStringSet(PREF_KEY_STATUS_SET, null);
                if (null != prefSet) {
                    Map<String, RadarStatus> statusSet = new HashMap<>();
                    for (String infoStr : prefSet) {
                        RadarStatus status = RadarStatus.createFrom(infoStr);
                        if (null != status) {
                            statusSet.put(status.tesseraId, status);
                        }
                    }

                    // Replaces the current set rather than merging into it, unless a poll already set it.
                    synchronized (RadarStatusManager.this) {
                        // If a poll finished first, the restored data is dropped so older
                        // persisted values cannot replace fresher ones.
                        if (!mStatusPolled) {
                            mRadarStatusSet = statusSet;
                        }
                    }
                    MapConfigInfo.d(TAG, "Radar status restored length=" + mRadarStatusSet.size());

                    // READY goes out even when the restored set was dropped, because a poll had
                    // already set mRadarStatusSet.
                    notifyRadarStatusReady(RADAR_STATUS_READY);
                }
            }
        }).start();
    }

    private void notifyRadarStatusReady(final String radarStatus) {
        MapConfigInfo.d(TAG, "Notify ready, radards=" + mRadarStatusSet.size());
        final Intent intent = new Intent(INTENT_RADAR_STATUS);
        intent.putExtra(INTENT_RADAR_STATUS_EXTRA, radarStatus);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @WorkerThread
    private void parseRadarStatusJson(final JSONObject jsonObj) throws JSONException {
        Map<String, RadarStatus> newStatus = new HashMap<>();
        Set<String> tesseras = mRadarAttributes.keySet();

        JSONArray jsonArrFeatures = jsonObj.getJSONArray("features");
        if ((null != jsonArrFeatures) && (jsonArrFeatures.length() > 0)) {
            for (int i = 0; i != jsonArrFeatures.length(); i++) {
                JSONObject feature = jsonArrFeatures.getJSONObject(i);
                RadarStatus status = new RadarStatus();

                // The value is discarded, but getString still throws when a feature lacks "type",
                // so such a feature fails the parse.
                feature.getString("type");

                // Geometry
                JSONObject geom = feature.getJSONObject("geometry");
                String geomType = geom.getString("type");
                if ("Point".equals(geomType)) {
                    JSONArray coord = geom.getJSONArray("coordinates");
                    // GeoJSON order puts longitude first and latitude second.
                    final double lon = coord.getDouble(0);
                    final double lat = coord.getDouble(1);
                    status.center = new LatLng(lat, lon);
                }

                // Properties
                final JSONObject prop = feature.getJSONObject("properties");
                status.site = prop.getString("site").trim();
                status.status = prop.getString("status").trim();
                status.lastUpdatedStr = prop.getString("lastUpdated");
                status.rangeKm = prop.getInt("range");
                status.tesseraId = prop.getString("layerId").trim();

                // Sites with unregistered layer ids are dropped; if two features share a layerId,
                // the later one wins.
                if (tesseras.contains(status.tesseraId)) {
                    newStatus.put(status.tesseraId, status);
                }
            }

            // Map equality uses RadarStatus.equals. A poll where only lastUpdated moved therefore
            // counts as unchanged: nothing is saved and READY is sent rather than CHANGED.
            synchronized (this) {
                mStatusPolled = true;
                if (!ObjUtils.equals(newStatus, mRadarStatusSet)) {
                    mRadarStatusSet = newStatus;
                    saveRadarStatus();

                    notifyRadarStatusReady(RADAR_STATUS_CHANGED);
                } else {
                    notifyRadarStatusReady(RADAR_STATUS_READY);
                }
            }
        } else {
            // An empty features array leaves the set as it was and does not set mStatusPolled, so
            // a pending restore can still apply.
            notifyRadarStatusReady(RADAR_STATUS_READY);
        }
    }

    /**
     * Runs under the lock from parseRadarStatusJson; apply() commits the edit asynchronously, and
     * identical lines collapse into one entry of the Set.
     */
    private void saveRadarStatus() {
        final Set<String> prefSet = new HashSet<>();
        for (RadarStatus status : mRadarStatusSet.values()) {
            prefSet.add(status.saveToString());
        }
        mPref.edit().putStringSet(PREF_KEY_STATUS_SET, prefSet).apply();
        MapConfigInfo.d(TAG, "Radar status saved length=" + mRadarStatusSet.size());
    }

    public Map<String, RadarAttributes> getRadarAttributes() {
        return mRadarAttributes;
    }

    public Set<String> getRadarIds() {
        return mRadarAttributes.keySet();
    }

    /**
     * Returns the live map; because polls and restores replace the map instead of editing it, a
     * reference held earlier keeps the old contents.
     */
    public Map<String, RadarStatus> getRadarStatusSet() {
        return mRadarStatusSet;
    }

    /**
     * Calling again reloads the saved set, which no longer replaces a polled one, but schedules
     * only once; the first poll runs without delay.
     */
    public void start() {
        // Runs on every call, even when polling is already scheduled.
        loadSavedRadarStatus();

        MapConfigInfo.d(TAG, " start " + mRadarStatusReceiver + " #Attributes=" + mRadarAttributes.size());

        if (null == mRadarStatusReceiver) {
            mRadarStatusReceiver = new RadarStatusReceiver(this);
            // Initial delay 0 starts the first poll immediately; later polls follow at the fixed
            // delay.
            mRadarStatusFuture = mScheduler.scheduleWithFixedDelay(mRadarStatusReceiver, 0, RADAR_STATUS_INTERVAL_MILLI,
                    TimeUnit.MILLISECONDS);
        }
    }

    public void stop() {
        MapConfigInfo.d(TAG, " stop " + mRadarStatusReceiver);
        if (null != mRadarStatusReceiver) {
            // cancel(false) lets a poll already running finish, and remove takes the task out of
            // the queue. Clearing the receiver afterwards allows start to schedule again, since
            // the executor is never shut down.
            mRadarStatusFuture.cancel(false);
            mScheduler.remove(mRadarStatusReceiver);
            mRadarStatusReceiver = null;
        }
    }

    static class RadarStatusReceiver implements Runnable {
        final RadarStatusManager radarStatusManager;
        /**
         * Static, so shared by all receivers; used only for the debug interval log, and the first
         * run logs 0.
         */
        static long lastRunMillis = 0;

        RadarStatusReceiver(RadarStatusManager manager) {
            radarStatusManager = manager;
        }

        @Override
        public void run() {
            if (MapConfigInfo.DEBUG) {
                if (0 == lastRunMillis) {
                    lastRunMillis = System.currentTimeMillis();
                }
                long interval = System.currentTimeMillis() - lastRunMillis;
                lastRunMillis = System.currentTimeMillis();
                MapConfigInfo.d("RadarStatusReceiver",
                        String.format("Thread=%d, Interval=%d", Thread.currentThread().getId(), interval));
            }

            // On failure it retries once after one second, ignores the retry's result, and leaves
            // further attempts to the next scheduled run.
            if (!radarStatusManager.getRadarServerStatus()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                //repeat request
                radarStatusManager.getRadarServerStatus();
            }
        }
    }

}
