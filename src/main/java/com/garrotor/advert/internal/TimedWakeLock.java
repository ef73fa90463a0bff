/*
 * Wraps a partial wake lock that is taken on construction with a 60 s system timeout and keeps its
 * own reference count, starting at 1 for the creator. release frees the lock when the count
 * reaches 0, and forceRelease frees it regardless of the count. If neither runs first, the timeout
 * handler zeroes the count, releases the lock and removes this object from WakeLockManager.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.os.PowerManager;
import android.support.annotation.Nullable;

import com.garrotor.advert.VerveHandler;

class TimedWakeLock {
    private final PowerManager.WakeLock wakeLock;
    private final VerveHandler timeoutHandler;
    private int refCount = 1;

    @Nullable
    static TimedWakeLock create(Context context, String tag) {
        TimedWakeLock wakeLock = null;
        PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerMgr != null)
            wakeLock = new TimedWakeLock(powerMgr, tag);
        return wakeLock;
    }

    private TimedWakeLock(PowerManager powerManager, String tag) {
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        // Not reference counted, so one release call frees the system lock however many times
        // acquire was counted here; refCount does the counting instead.
        wakeLock.setReferenceCounted(false);
        // expire lock if no release after 1 min
        wakeLock.acquire(60 * 1000);
        timeoutHandler = new VerveHandler() {
            @Override
            public void execute() {
                refCount = 0;
                wakeLock.release();
                removeFromManager();
            }
        };
        timeoutHandler.single(60 * 1000);
    }

    void acquire() {
        refCount++;
    }

    /**
     * @return true if lock really released.
     */
    public boolean release() {
        // After the timeout has run, refCount is 0, so a later release makes it -1 and returns
        // false without releasing again.
        refCount--;
        if (refCount == 0) {
            timeoutHandler.stopRepeat();
            wakeLock.release();
            return true;
        }
        return false;
    }

    void forceRelease() {
        timeoutHandler.stopRepeat();
        wakeLock.release();
    }

    private void removeFromManager() {
        boolean removed = WakeLockManager.getInstance().removeWakeLock(this);
    }
}
