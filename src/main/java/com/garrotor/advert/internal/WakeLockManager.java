/*
 * Process-wide singleton that starts the support service for an intent and, for selected actions,
 * holds a timed partial wake lock while it does. Locks live in a static SparseArray keyed by
 * positive ids, and each access synchronizes on that array. The id travels in the
 * "WakeLockManager.wakelockid" extra, where a receiver can read it with getWakeLockId, add
 * references with addWakeLockReference, and free the lock with releaseWakeLock or
 * forceReleaseWakeLock. Id 0 means no lock throughout: acquireWakeLock returns it on refusal, and
 * the release and reference methods ignore it.
 */
package com.garrotor.advert.internal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.permissions.PermissionHelper;

public class WakeLockManager {
    /**
     * Shared by all callers; TimedWakeLock's timeout also removes entries through removeWakeLock.
     */
    private static final SparseArray<TimedWakeLock> wakeLocks = new SparseArray<>();
    /**
     * Next id to hand out; it wraps back to 1 so 0 stays reserved for no lock.
     */
    private static int nextWakeLockId = 1;
    private static volatile WakeLockManager instance;
    /**
     * Cached result of the manifest check; null until the first call, which fixes the value for
     * all later calls.
     */
    private static Boolean wakeLockPermitted;

    public static WakeLockManager getInstance() {
        // double check locking ensures only one instance is created
        if (instance == null) {
            synchronized (WakeLockManager.class) {
                if (instance == null) {
                    instance = new WakeLockManager();
                }
            }
        }
        return instance;
    }

    private WakeLockManager() {
    }

    public boolean handleIntent(Context context, Intent serviceIntent) {
        String action = serviceIntent.getAction();
        boolean acquireWakeLock = false;
        // Without the permission or an action no lock is taken, but the service is still started.
        if (hasWakeLockPermission(context) && !TextUtils.isEmpty(action)) {
            // whether to hold a wake lock for the action is read from the shared preferences
            SharedPreferences preferences = context.getSharedPreferences("Configuration.Wake", 0);
            // start_collect is keyed by its collect_name extra, the three geofence actions share
            // the "geofence_request" key, start_swirl defaults to false, the other listed actions
            // default to true, and any other action gets no lock.
            if ("start_collect".equals(action)) {
                String echoName = serviceIntent.getStringExtra("collect_name");
                if (!TextUtils.isEmpty(echoName)) {
                    acquireWakeLock = getFlagDefaultTrue(preferences, echoName);
                }
            } else if ("start_location_request".equals(action) ||
                    "start_deliver".equals(action) ||
                    "request_configuration".equals(action)) {
                acquireWakeLock = getFlagDefaultTrue(preferences, action);
            } else if ("geofence_query_request".equals(action) ||
                    "geofence_sort_request".equals(action) ||
                    "geofence_dispatch_events_request".equals(action)) {
                acquireWakeLock = getFlagDefaultTrue(preferences, "geofence_request");
            } else if ("start_swirl".equals(action)) {
                // swirl defaults to false
                acquireWakeLock = getFlag(preferences, action, false);
            }
        }
        boolean serviceStarted;
        if (acquireWakeLock) {
            synchronized (wakeLocks) { // make the wake lock start and stop atomic with respect to the service starting successfully
                // acquireWakeLock can still return 0, for example with the screen on; that 0 goes
                // into the extra, and startSupportService then has nothing to release.
                int wakeLockId = acquireWakeLock(context, action);
                serviceIntent.putExtra("WakeLockManager.wakelockid", wakeLockId);
                serviceStarted = startSupportService(context, serviceIntent, wakeLockId);
            }
        } else {
            serviceStarted = startSupportService(context, serviceIntent, 0);
        }
        return serviceStarted;
    }

    private boolean getFlag(@NonNull SharedPreferences preferences, @NonNull String actionKey, boolean defaultFlag) {
        return preferences.getBoolean(actionKey, defaultFlag);
    }

    private boolean getFlagDefaultTrue(@NonNull SharedPreferences preferences, @NonNull String actionKey) {
        return getFlag(preferences, actionKey, true);
    }

    @SuppressWarnings("RedundantIfStatement")
    private boolean startSupportService(Context context, @NonNull Intent serviceIntent, int wakeLockId) {
        // try to start the service...
        boolean serviceStartSuccessful = SupportServiceUtils.startSupportService(context, getClass().getCanonicalName(), serviceIntent);
        // A service that is already running counts as success even if this start attempt failed,
        // so the lock is kept for it.
        if (VerveSupportService.isRunning() || serviceStartSuccessful) {
            return true;
        } else {
            // The lock holds refCount 1 from creation, so this release frees and removes it unless
            // addWakeLockReference was called in the meantime.
            if (wakeLockId > 0) {
                // service did NOT start, so release the wake lock
                releaseWakeLock(wakeLockId);
            }
            return false;
        }
    }

    public int acquireWakeLock(Context context, String name) {
        if (!hasWakeLockPermission(context)) return 0;
        PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerMgr != null) {
            // is screen already on?
            boolean isScreenOn;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // API 20   -- KITKAT_WATCH
                isScreenOn = powerMgr.isInteractive();
            } else {
                // API 19 and below
                //noinspection deprecation
                isScreenOn = powerMgr.isScreenOn();
            }

            // no wake lock in power save mode or while the screen is on
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !powerMgr.isPowerSaveMode()) && !isScreenOn) {
                // Reached only with the screen off and, on Lollipop and later, power save mode
                // off; the id is used up even when no lock is created below.
                synchronized (wakeLocks) {
                    // Example: after Integer.MAX_VALUE is handed out, the counter overflows to a
                    // negative value and is reset to 1.
                    int newId = nextWakeLockId++;
                    // wrap lock id back to 1
                    if (nextWakeLockId <= 0)
                        nextWakeLockId = 1;
                    // tag must be non-null
                    if (!TextUtils.isEmpty(name)) {
                        // The tag is the Base64 of the name's bytes in the platform charset,
                        // without line breaks; if encoding throws, the plain name is kept.
                        try {
                            //manufacture our name out of service command name
                            name = new String(Base64.encode(name.getBytes(), Base64.NO_WRAP), "UTF-8");
                        } catch (Exception e) {
                        }
                    } else {
                        name = "NULL";
                    }
                    // create returns null when no PowerManager is available, which falls through
                    // to returning 0.
                    TimedWakeLock wakeLock = TimedWakeLock.create(context, name);
                    if (wakeLock != null) {
                        wakeLocks.put(newId, wakeLock);
                        return newId;
                    }
                }
            }
        }
        return 0;
    }

    public boolean releaseWakeLock(int wakeLockId) {
        return releaseWakeLockById(wakeLockId, false);
    }

    public boolean forceReleaseWakeLock(int wakeLockId) {
        return releaseWakeLockById(wakeLockId, true);
    }

    /**
     * Attempts to release the wake lock represented by the wakeLockId. Removes this wake lock from
     * the collection as well.
     *
     * @param wakeLockId  the id of the wake lock
     * @param forceUnlock if true, remove lock regardless of if was reference counted.
     * @return true if actually release, false if not
     */
    private boolean releaseWakeLockById(int wakeLockId, boolean forceUnlock) {
        // Id 0 never names a lock, so it is rejected without taking the monitor.
        if (wakeLockId == 0)
            return false;
        synchronized (wakeLocks) {
            TimedWakeLock lock = wakeLocks.get(wakeLockId);
            if (lock != null) {
                if (forceUnlock) {
                    lock.forceRelease();
                    wakeLocks.remove(wakeLockId);
                    return true;
                }
                // release frees the lock only when its count reaches 0; otherwise the entry stays
                // mapped and false is returned.
                if (lock.release()) {
                    wakeLocks.remove(wakeLockId);
                    return true;
                }
            }
            return false;
        }
    }

    boolean removeWakeLock(TimedWakeLock wakeLock) {
        if (wakeLock == null) return false;
        synchronized (wakeLocks) {
            int size = wakeLocks.size();
            for (int idx = 0; idx < size; idx++) {
                // Identity match by linear scan; the first matching entry is removed.
                if (wakeLock == wakeLocks.valueAt(idx)) {
                    int wakelockId = wakeLocks.keyAt(idx);
                    wakeLocks.remove(wakelockId);
                    return true;
                }
            }
            return false;
        }
    }

    public void addWakeLockReference(int wakeLockId) {
        // Id 0 or an id that is no longer mapped is ignored; each added reference needs one more
        // releaseWakeLock before the lock is freed.
        if (wakeLockId != 0) {
            synchronized (wakeLocks) {
                TimedWakeLock wakeLock = wakeLocks.get(wakeLockId);
                if (wakeLock != null) {
                    wakeLock.acquire();
                }
            }
        }
    }

    public int getWakeLockId(Intent serviceIntent) {
        return serviceIntent.getIntExtra("WakeLockManager.wakelockid", 0);
    }

    private boolean hasWakeLockPermission(Context context) {
        if (wakeLockPermitted == null) {
            wakeLockPermitted = PermissionHelper.isPermissionDeclared(context, Manifest.permission.WAKE_LOCK);
        }
        return wakeLockPermitted;
    }
}
