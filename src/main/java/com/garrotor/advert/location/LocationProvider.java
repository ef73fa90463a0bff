package com.garrotor.advert.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.garrotor.advert.adattribution.AlarmScheduler;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.WakeLockManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract class that exposes a generic location provider
 */
abstract class LocationProvider {

    /**
     * TAG also prefixes the preferences file and key that hold the last request time, so renaming
     * it makes the previously stored time unreachable.
     */
    private static final String TAG = "LocationHandler";
    private static final String PROP_LAST_REQUEST = TAG + ".LastRequestTime";

    /**
     * Set once a fix lands within accuracyThreshold of the dwell location. While it is set, a
     * later move beyond the threshold also clears the stored dwell location.
     */
    private boolean hasFix = false;
    /**
     * Counts consecutive nearby fixes and never exceeds config.maxBackoffSteps. It selects the
     * Fibonacci backoff step.
     */
    private int attemptCount = 0;
    boolean highAccuracy = true;
    /**
     * Wake lock id of the latest startRequest call. It is updated even when that call returns
     * early, and collectResult releases this id.
     */
    private int requestId;

    final boolean fineLocationPermitted;
    boolean requesting;

    LocationHandlerThread handlerThread;

    ProviderConfig config;
    protected LocationSink sink;

    protected final Context context;

    private PendingIntent pendingIntent;

    LocationProvider(@NonNull ProviderConfig config, boolean highAccuracy, LocationSink locationSink,
                     Context context) {

        // Read once per instance, so a permission granted later is only seen by a newly created
        // provider.
        fineLocationPermitted = AdUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        this.config = config;
        this.sink = locationSink;
        this.context = context;
        this.highAccuracy = highAccuracy;

        // Runs inside this constructor, before subclass constructors and subclass field
        // initializers have run.
        initProvider();
    }

    /**
     * Passes a location to the sink, if one is still attached
     *
     * @param location the location to be sent
     * @param fromStorage whether the location was loaded from storage
     */
    void dispatchLocation(Location location, boolean fromStorage) {
        if (null != sink) {
            sink.onLocation(location, fromStorage, getSourceType());
        }
    }

    /**
     * Performs any provider initialization required
     */
    protected abstract void initProvider();

    /**
     * Shuts down the location provider
     */
    public void stop() {

        if (handlerThread != null) {
            handlerThread.quit();
        }

        // Cleared after the thread has quit. dispatchLocation and collectResult both check for
        // null, so no location reaches the sink after stop.
        sink = null;

        cancelAlarm();
        stopUpdates();
    }

    /**
     * Requests a new location fix from the provider
     */
    protected abstract void requestUpdates() throws Exception;

    /**
     * Cancels any active location update requests
     */
    protected abstract void stopUpdates();

    /**
     * Returns the type of the underlying location source.
     *
     * @return the source type of this provider
     */
    protected abstract ProviderType getSourceType();

    /**
     * Returns the request code to be used to handle the scheduled alarm
     *
     * @return the request code
     */
    protected abstract int getProviderRequestCode();

    private void scheduleAlarm(int interval) {

        if (AdUtils.canRequestLocation(context)) {
            // The previous PendingIntent is passed in and the returned one is kept, so cancelAlarm
            // can cancel it later.
            pendingIntent =
                    AlarmScheduler.scheduleAlarm(context, pendingIntent, interval, "start_location_request",
                            getProviderRequestCode());
        } else {
            // Without location access, any pending alarm is cancelled rather than left to fire.
            cancelAlarm();
        }
    }

    private void cancelAlarm() {

        AlarmScheduler.cancelAlarm(context, pendingIntent);
        pendingIntent = null;
    }

    /**
     * Gets the initial interval, in milliseconds, to be used when scheduling a new location request
     *
     * @return the interval duration, in milliseconds
     */
    protected int getInterval() {

        // When highAccuracy is true this returns intervalFallback, otherwise intervalNormal.
        return highAccuracy ? config.intervalFallback : config.intervalNormal;
    }

    private void resetAttempts() {

        attemptCount = 0;

        // The stored dwell location is cleared only if a nearby fix was seen since the last reset.
        if (hasFix) {
            LocationProxy.clearStoredLocation(context);

            hasFix = false;
        }
    }

    /**
     * Computes the next location request interval
     */
    private synchronized int computeNextInterval(float locationDistance, Location location,
                                                 boolean firstFix) {

        // The base interval is returned for a null location and for a first fix. A nearby fix adds
        // fibonacci(attemptCount) minutes: with a base of 300000 and a third consecutive nearby
        // fix, the result is 300000 + 2 * 60000 = 420000.
        int result = getInterval();

        if (null != location) {
            if (firstFix) {
                // With no dwell location stored yet, this fix becomes the reference point and no
                // backoff is applied.
                LocationProxy.saveLastLocation(context, location);
            } else if (locationDistance > config.accuracyThreshold) {
                // A move beyond the threshold restarts the backoff from the base interval.
                resetAttempts();
            } else {
                hasFix = true;

                // Only the first nearby fix after a reset is saved, so the reference point does
                // not drift with small moves.
                if (1 > attemptCount) {
                    LocationProxy.saveLastLocation(context, location);
                }

                // fibonacci(24) * 60000 exceeds the int range, so maxBackoffSteps must stay at 23
                // or below.
                if (config.maxBackoffSteps > attemptCount) {
                    attemptCount++;
                }

                result += (fibonacci(attemptCount) * 60000);
            }
        }

        return result;
    }

    /**
     * Computes the duration of a location request, falling back to the minimum fix timeout when
     * the configured value is negative.
     *
     * @return the location request duration
     */
    private synchronized int getMinRequestInterval() {

        int duration = highAccuracy ? config.maxFixTimeout : config.minFixTimeoutAlt;

        // A negative configured duration falls back to minFixTimeout.
        if (0 > duration) {

            duration = config.minFixTimeout;
        }

        return duration;
    }

    /**
     * Gets the request delay, in milliseconds.
     *
     * @return the request delay time, in milliseconds, or 0 if the first location is taken at once
     */
    int getRequestDelay() {
        // A delay of 0 makes flushHandler collect on the first location that arrives, instead of
        // waiting for the timeout.
        return AdUtils.useImmediateFix(context) ? 0 : getMinRequestInterval();
    }

    void setHighAccuracy(boolean highAccuracy) {
        this.highAccuracy = highAccuracy;
        scheduleNextRequest();
    }

    /**
     * Schedules the next location request
     */
    void scheduleNextRequest() {
        if (AdUtils.canRequestLocation(context)) {
            long lastRequest = getLastRequestTime();

            // Example: with intervalFallback at 300000 and the last request 120000 ms ago, an
            // alarm is set for 180000 ms. A stored time of 0 means no earlier request, so the
            // request runs now.
            if (highAccuracy && 0 != lastRequest) {

                int delay = config.intervalFallback;
                long elapsed = System.currentTimeMillis() - lastRequest;

                if (elapsed > delay) {
                    requestNow();
                } else {
                    scheduleDelayed((int) (delay - elapsed));
                }
            } else {
                if (!highAccuracy) {
                    // Leaving high accuracy also discards the backoff state and the dwell
                    // location.
                    resetAttempts();
                }

                requestNow();
            }
        } else {
            cancelAlarm();
        }
    }

    /**
     * Starts a new location request immediately
     */
    void requestNow() {
        startRequest(0);
    }

    void startRequest(final int wakeLockId) {
        requestId = wakeLockId;
        // While a request runs, further calls only update requestId.
        if (requesting) {
            return;
        }

        // add a reference to our wake lock instance
        WakeLockManager.getInstance().addWakeLockReference(wakeLockId);

        requesting = true;

        // Saved before the access check, so a denied attempt still counts as the last request in
        // scheduleNextRequest.
        saveLastRequestTime();

        if (AdUtils.canRequestLocation(context)) {
            startHandlerThread(new LocationTask() {
                @Override
                public void run() {
                    try {
                        requestUpdates();
                    } catch (Exception exception) {
                        stopRequest(wakeLockId);
                    }

                    // Runs after requestUpdates both when it succeeds and when it throws.
                    WakeLockManager.getInstance().releaseWakeLock(wakeLockId);
                }
            });
        } else {
            stopRequest(wakeLockId);
        }
    }

    private void stopRequest(final int wakeLockId) {
        if (handlerThread != null) {
            handlerThread.quit();
        }

        requesting = false;

        // Failed or denied requests use the plain interval, without backoff.
        rescheduleWithDefault();

        WakeLockManager.getInstance().forceReleaseWakeLock(wakeLockId);
    }

    /**
     * Replaces the provider configuration and either reschedules the next request or requests a
     * location immediately
     *
     * @param next the new configuration
     * @param reschedule true to reschedule using the default interval, false to request a location now
     */
    void updateConfig(ProviderConfig next, boolean reschedule) {
        this.config = next;
        if (reschedule) {
            rescheduleWithDefault();
        } else {
            this.requestNow();
        }
    }

    /**
     * Schedules a delayed location request
     *
     * @param delayMilliseconds the delay duration, in milliseconds, after which a new request will
     * be issued
     */
    private synchronized void scheduleDelayed(final int delayMilliseconds) {

        scheduleAlarm(delayMilliseconds);
    }

    /**
     * Re-schedules a location request using the default interval, without performing the exponential backoff computation
     */
    synchronized void rescheduleWithDefault() {
        scheduleDelayed(getInterval());
    }

    private void saveLastRequestTime() {

        context.getSharedPreferences(TAG + ".Settings", Context.MODE_PRIVATE)
                .edit()
                .putLong(PROP_LAST_REQUEST, System.currentTimeMillis())
                .apply();
    }

    private long getLastRequestTime() {

        return context.getSharedPreferences(TAG + ".Settings", Context.MODE_PRIVATE)
                .getLong(PROP_LAST_REQUEST, 0);
    }

    /**
     * Calculates a Fibonacci number at position n
     *
     * @param n the position to calculate the Fibonacci number
     * @return a Fibonacci number
     */
    private int fibonacci(int n) {
        int result;

        // fibonacci(1) = fibonacci(2) = 1, fibonacci(3) = 2, and fibonacci(10) = 55. n of 0 or
        // below gives 0. The recursive cost grows exponentially with n.
        if (0 >= n) {
            result = 0;
        } else if (1 == n || 2 == n) {
            result = 1;
        } else {
            result = fibonacci(n-1) + fibonacci(n-2);
        }

        return result;
    }

    /**
     * Called when the location handler has received a location result. This function is useful for
     * tearing down the handler if it is used for a immediate location request.
     */
    void flushHandler() {
        // Only collects when there is no request delay. Otherwise locations accumulate until the
        // timeout fires.
        if (null != handlerThread && 0 >= getRequestDelay()) {
            handlerThread.cancelTimeout();
            handlerThread.collectResult();
        }
    }

    /**
     * Starts the thread for location handling, replacing any running one
     *
     * @param callback the task to be run once the thread's looper is prepared
     */
    private synchronized void startHandlerThread(@NonNull LocationTask callback) {
        // quit clears the old thread's callback and timeout, so only the new thread can collect.
        if (handlerThread != null) {
            handlerThread.quit();
        }

        try {
            handlerThread = new LocationHandlerThread("LocationHandlerThread", callback);
            handlerThread.start();
        } catch (OutOfMemoryError error) {
            System.gc();
            flushHandler();
        }
    }

    /**
     * Retrieves a location intercepted by the current provider. For the Google provider, it will
     * return the last location provided by the Google Services. For the alternative provider it
     * will return the last known location saved by the provider.
     *
     * @return the last known location or null if not available
     */
    protected abstract Location getLastLocation();

    /**
     * Attempts to load the last known location directly from the underlying provider
     */
    abstract void loadLastKnown();

    class LocationHandlerThread extends HandlerThread {

        private final CopyOnWriteArrayList<Location> locations = new CopyOnWriteArrayList<>();

        private Handler handler;
        private LocationTask callback;
        private TimeoutRunnable timeoutTask;

        LocationHandlerThread(String name, @NonNull LocationTask locationCallback) {
            super(name);
            this.callback = locationCallback;
            this.timeoutTask = new TimeoutRunnable();
        }

        @Override
        protected void onLooperPrepared() {

            super.onLooperPrepared();

            // The timeout is armed before updates are requested, so collection happens even if no
            // location ever arrives.
            scheduleTimeout();

            callback.run();
        }

        /**
         * Collects the best location available from the handler. This method will check for the location
         * with best accuracy available. If no locations are available from the handler, it will try to
         * fall back to the location providers last known location.
         */
        synchronized void collectResult() {
            Location bestLocation = null;

            // Updates are stopped before the list is read, so no location is added during
            // selection.
            stopUpdates();

            for (Location oneLocation : locations) {
                // Only locations with an accuracy value are compared. The smallest radius wins,
                // and on a tie the earlier one is kept.
                if (null != oneLocation && oneLocation.hasAccuracy() && (null == bestLocation || oneLocation.getAccuracy() < bestLocation.getAccuracy())) {
                    bestLocation = oneLocation;
                }

            }

            if (null == bestLocation) {
                bestLocation = getLastLocation();
            }

            // A missing dwell location makes this a first fix in computeNextInterval.
            Location dwellLocation = LocationProxy.loadDwellLocation(context);

            float locationDistance = 0f;

            if (null != dwellLocation && null != bestLocation) {
                locationDistance = bestLocation.distanceTo(dwellLocation);
            }

            locations.clear();

            if (null != sink && null != bestLocation) {

                sink.onLocation(bestLocation, false, getSourceType());
            }

            // A null bestLocation yields the base interval.
            int delay =
                    computeNextInterval(locationDistance, bestLocation, (null == dwellLocation ));

            scheduleDelayed(delay);

            // Until this point, or until stopRequest, startRequest ignores new requests.
            requesting = false;

            quit();

            handlerThread = null;

            WakeLockManager.getInstance().releaseWakeLock(requestId);
        }

        /**
         * Accepts a new location for the this handler. The location will be filtered with the others
         * after a time out happens. The location sink registered to this handler will only get the
         * location that has the highest accuracy.
         *
         * @param location the new location
         */
        synchronized void addLocation(Location location) {

            if (null != locations) {
                locations.add(location);
            }
        }

        /**
         * Finalizes the current location task. Further calls to this handler will be ignored.
         *
         * @return the result of {@link HandlerThread#quit()}
         */
        @Override
        public boolean quit() {
            callback = null;
            // Cancelling here stops a pending timeout from collecting after the thread has quit.
            cancelTimeout();
            return super.quit();
        }

        /**
         * Schedules a time out runnable to give the location provider a good amount of time to collect
         * a few locations
         */
        private synchronized void scheduleTimeout() {

            handler = new Handler(getLooper());
            int delay = getRequestDelay();

            // A zero or negative delay caps the wait at 5000 ms.
            if (0 >= delay) {
                delay = 5000;
            }

            if (null != handler && null != timeoutTask) {

                handler.postDelayed(timeoutTask, delay);
            }
        }

        /**
         * Cancels any active time out request. Always call this function when there is no further need
         * for the handler and when it is in imminent execution of the last location request.
         */
        private synchronized void cancelTimeout() {
            if (null != timeoutTask) {
                // Deactivating as well as removing also covers a timeout already taken off the
                // queue.
                timeoutTask.deactivate();
            }

            if (null != handler && null != timeoutTask) {
                handler.removeCallbacks(timeoutTask);
            }

            timeoutTask = null;
            handler = null;
        }

        /**
         * Internal runnable to handle the time out and to notify the handler to collect its final result
         */
        private class TimeoutRunnable implements Runnable {

            private volatile boolean activeRunnable = true;

            @Override
            public void run() {
                if (activeRunnable) {
                    collectResult();
                }
            }

            public void deactivate() {
                // guards against execution of collectResult if canceled
                activeRunnable = false;
            }
        }

    }

    interface LocationTask {
        void run();
    }

    static class ProviderConfig {
        /**
         * Values 0 to 2. Each provider maps them in its own way.
         */
        @IntRange(from = 0, to = 2)
        int priorityHigh;
        @IntRange(from = 0, to = 2)
        int priorityBalanced;

        int minFixTimeout;
        int minFixTimeoutAlt;
        int maxFixTimeout;

        int intervalNormal;
        int intervalFallback;

        int maxBackoffSteps;
        int accuracyThreshold;
    }

    enum ProviderType {
        GOOGLE, ALTERNATIVE
    }

}
