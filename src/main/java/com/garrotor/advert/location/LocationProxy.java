package com.garrotor.advert.location;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.config.LocationConfig2;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.WakeLockManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A proxy for accessing location. This class allows to switch between different location providers
 * depending on the availability of Google Play Services (if so, FusedLocation is used, otherwise
 * {@link android.location.LocationManager}).
 */
public final class LocationProxy implements LocationSink {

    private boolean preferAlternative;

    /**
     * These defaults are overwritten by applyConfig in the constructor.
     */
    private int lowBatteryInterval = 30 * 60 * 1000;
    private int highBatteryInterval = 5 * 60 * 1000;
    private int highBatteryFallbackInterval = 5 * 60 * 1000;
    private int lowBatteryFallbackInterval = 30 * 60 * 1000;
    private int minTimeInterval = 5000;
    private int dwellMinInterval = 5 * 1000;
    private int dwellMaxInterval = 5 * 1000;
    private int priorityHigh = 1;
    private int priorityBalanced = 1;

    private int dwellThreshold = 50;
    private int fibonacciLimit = 10;
    private boolean enabled = true;

    private final BatteryReceiver batteryReceiver;

    private float batteryThreshold;
    private float batteryLevel;
    private final Context context;

    private final boolean hasPlayServices;
    private final HashMap<LocationCallback, Looper> listeners = new HashMap<>();

    private volatile LocationProvider provider;

    /**
     * Creates a new instance of this class
     *
     * @param context application context
     */
    public LocationProxy(Context context, LocationConfig2 config, float batteryThreshold) {

        this.context = context;
        // Checked once, so Play Services becoming available later is not seen by this instance.
        hasPlayServices = isPlayServicesAvailable(context);
        applyConfig(config, batteryThreshold);

        batteryLevel = AdUtils.getBatteryLevel(context);

        // register for battery change events
        batteryReceiver = new BatteryReceiver();
        IntentFilter batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // Unregistered only in shutdown, so every instance must be shut down.
        context.registerReceiver(batteryReceiver, batteryChangedFilter);
    }

    private void applyConfig(LocationConfig2 config, float batteryThreshold) {
        // Long config values are cast to int; values above Integer.MAX_VALUE ms wrap around.
        highBatteryInterval = (int) config.getForegroundInterval();
        highBatteryFallbackInterval = (int) config.getBackgroundInterval();
        lowBatteryInterval = (int) config.getForegroundLowBatteryInterval();
        lowBatteryFallbackInterval = (int) config.getBackgroundLowBatteryInterval();
        this.batteryThreshold = batteryThreshold;
        
        minTimeInterval = (int) config.getDuration();
        dwellMinInterval = (int) config.getForegroundDuration();
        dwellMaxInterval = (int) config.getBackgroundDuration();
        
        priorityHigh = config.getForegroundSource();
        priorityBalanced = config.getBackgroundSource();

        dwellThreshold = config.getDwellThreshold();
        fibonacciLimit = config.getFibonacciLimit();
    }

    private boolean isPlayServicesAvailable(Context context) {
        boolean available;

        try {
            available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Exception ex) {
            available = false;
        }

        return available;
    }

    /**
     * Stores the mode passed to the provider and recreates the provider
     *
     * @param locationEnabled the mode passed to the new provider
     */
    public void setEnabled(boolean locationEnabled) {
        this.enabled = locationEnabled;
        // Always replaces the provider and stops the old one. setEnabledIfChanged keeps the
        // existing provider.
        this.provider = createProvider();
    }

    private LocationProvider createProvider() {
        if (null != provider) {
            provider.stop();
        }

        LocationProvider.ProviderConfig providerConfig = buildConfig();

        // forceAlternative selects LocationManager even when Play Services is available.
        return hasPlayServices && !preferAlternative
                ? new PlayServicesProvider(providerConfig, enabled, this, context)
                : new LocationManagerProvider(providerConfig, enabled, this, context);
    }

    private LocationProvider.ProviderConfig buildConfig() {
        LocationProvider.ProviderConfig providerConfig = new LocationProvider.ProviderConfig();

        providerConfig.intervalNormal = getInterval();
        providerConfig.intervalFallback = getSecondaryInterval();
        providerConfig.minFixTimeout = minTimeInterval;
        // dwellMinInterval feeds minFixTimeoutAlt and dwellMaxInterval feeds maxFixTimeout.
        providerConfig.minFixTimeoutAlt = dwellMinInterval;
        providerConfig.maxFixTimeout = dwellMaxInterval;

        providerConfig.priorityHigh = priorityHigh;
        providerConfig.priorityBalanced = priorityBalanced;

        providerConfig.accuracyThreshold = dwellThreshold;
        providerConfig.maxBackoffSteps = fibonacciLimit;
        return providerConfig;
    }

    /**
     * Handles the location data by saving it and calling the registered location callback.
     *
     * @param last the location data to be distributed
     */
    @Override
    public synchronized void onLocation(Location last, boolean fromStorage,
                                         LocationProvider.ProviderType sourceType) {
        // Stored locations keep their saved time; fresh ones are rebased on elapsed realtime.
        if (!fromStorage) {
            last = fixLocationTime(last);
        }

        // The unlimited location is stored. The accuracy limit is applied to what listeners
        // receive here, and again on load.
        storeCurrentLocation(context, last);

        final Location finalLastLocation = AdUtils.applyAccuracyLimit(last);

        for (Map.Entry<LocationCallback, Looper> entry : listeners.entrySet()) {
            final LocationCallback callback = entry.getKey();
            Looper loop = entry.getValue();

            if (null == callback) {
                continue;
            }

            // Each callback is posted to the looper it registered from.
            new Handler(loop).post(new Runnable() {
                @Override
                public void run() {
                    callback.onLocationReceived(finalLastLocation);
                }
            });
        }
    }

    /**
     * Replaces the location timestamp with one derived from the elapsed realtime, so that it
     * reflects the actual fix time rather than the location sensor startup time.
     *
     * @param last the input location that can be fixed
     *
     * @return the same location instance, possibly with its time updated
     */
    @SuppressLint("NewApi")
    static Location fixLocationTime(Location last) {
        if (null != last && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            // Example: a fix taken 2000 ms ago by elapsed realtime gets its time set to now minus
            // 2000 ms. The passed instance is modified in place.
            long nanoDiff = SystemClock.elapsedRealtimeNanos() - last.getElapsedRealtimeNanos();
            long msDiff = nanoDiff / 1000000L;
            long newTime = System.currentTimeMillis() - msDiff;
            last.setTime(newTime);
        }
        return last;
    }

    private void disposeProvider() {

        if (null != provider) {
            provider.stop();
            provider = null;
        }
    }

    private static String prefKey(String key, boolean dwell) {
        // For example, "locLat" becomes "LocationProxy_Dwell_locLat" for the dwell location and
        // "LocationProxy_locLat" otherwise.
        return (dwell ? "LocationProxy_Dwell_" : "LocationProxy_") + key;
    }

    private static void storeLocation(Context context, Location location, boolean dwell) {
        // Locations without an accuracy value are never stored.
        if (null == location || !location.hasAccuracy()) {
            return;
        }

        SharedPreferences.Editor store = context.getSharedPreferences("verveapiloc", 0).edit();

        store.putString(prefKey("LocProvider", dwell), String.valueOf(location.getProvider()));
        // Latitude and longitude are stored as strings, and altitude as raw long bits, so they
        // keep full double precision, which putFloat would lose.
        store.putString(prefKey("locLat", dwell), String.valueOf(location.getLatitude()));
        store.putString(prefKey("locLong", dwell), String.valueOf(location.getLongitude()));
        store.putFloat(prefKey("locAccuracy", dwell), location.getAccuracy());
        store.putLong(prefKey("locTime", dwell), location.getTime());
        store.putFloat(prefKey("locSpeed", dwell), location.getSpeed());
        store.putFloat(prefKey("locBearing", dwell), location.getBearing());
        store.putLong(prefKey("locAltitude", dwell), Double.doubleToLongBits(location.getAltitude()));

        store.apply();
    }

    private void storeCurrentLocation(Context context, Location location) {
        storeLocation(context, location, false);
    }

    static void saveLastLocation(Context context, Location location) {
        storeLocation(context, location, true);
    }

    static void clearStoredLocation(Context context) {
        SharedPreferences.Editor store = context.getSharedPreferences("verveapiloc", 0).edit();

        // remove all dwell prefs
        store.remove(prefKey("LocProvider", true));
        // The keys must match the list written in storeLocation, or stale dwell fields remain.
        store.remove(prefKey("locLat", true));
        store.remove(prefKey("locLong", true));
        store.remove(prefKey("locAccuracy", true));
        store.remove(prefKey("locTime", true));
        store.remove(prefKey("locSpeed", true));
        store.remove(prefKey("locBearing", true));
        store.remove(prefKey("locAltitude", true));

        store.apply();
    }

    private static synchronized Location loadLocation(Context context, boolean dwell) {
        SharedPreferences store = context.getSharedPreferences("verveapiloc", 0);
        Location storedLocation = null;

        // The presence of the latitude key alone decides whether a stored location exists.
        if (store.contains(prefKey("locLat", dwell))) {
            String providerName = store.getString(prefKey("LocProvider", dwell), "Storage");

            // Loaded locations carry a marked provider name, e.g. "gps" becomes "gps Storage".
            if (!providerName.contains("Storage")) {
                providerName = providerName + " Storage";
            }

            storedLocation = new Location(providerName);
            storedLocation.setLatitude(
                    Double.parseDouble(store.getString(prefKey("locLat", dwell), "0")));

            storedLocation.setLongitude(
                    Double.parseDouble(store.getString(prefKey("locLong", dwell), "0")));

            storedLocation.setAccuracy(store.getFloat(prefKey("locAccuracy", dwell), 0F));

            storedLocation.setTime(store.getLong(prefKey("locTime", dwell), 0));

            storedLocation.setSpeed(store.getFloat(prefKey("locSpeed", dwell), 0F));

            storedLocation.setBearing(store.getFloat(prefKey("locBearing", dwell), 0F));

            storedLocation.setAltitude(Double.longBitsToDouble(store.getLong(
                    prefKey("locAltitude", dwell), 0)));

            // Only the current location gets the accuracy limit; the dwell location keeps raw
            // coordinates for distance checks.
            if (!dwell && VerveSupportService.getLocationAccuracyLimit() > -1) {
                // we come here only if location obfuscation is active
                storedLocation = AdUtils.applyAccuracyLimit(storedLocation);
            }
        }

        return storedLocation;
    }

    private static synchronized Location loadStoredLocation(Context context) {
        return loadLocation(context, false);
    }

    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent batteryIntent) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Fraction of full charge, e.g. 45 / 100 gives 0.45.
            float newLevel = (float) level / scale;

            if (batteryLevel != newLevel) {
                boolean oldLow = isBatteryLow(batteryLevel);
                boolean newLow = isBatteryLow(newLevel);

                batteryLevel = newLevel;

                // Only crossing the threshold rebuilds the config. It reschedules when a stored
                // location exists and requests now when none does.
                if (oldLow != newLow) {
                    provider.updateConfig(buildConfig(), getLastLocation(context) != null);
                }
            }
        }
    }

    /**
     * Loads the stored dwell location, if any.
     *
     * @return the stored dwell location or null
     */
    static synchronized Location loadDwellLocation(Context context) {
        return loadLocation(context, true);
    }

    /**
     * Updates the mode passed to the provider if it has changed.
     *
     * @param locationEnabled the new mode
     */
    public void setEnabledIfChanged(boolean locationEnabled) {

        if (enabled != locationEnabled) {
            enabled = locationEnabled;
            if (null != provider) {
                provider.setHighAccuracy(enabled);
            }
        }
    }

    /**
     * Gets the interval for location requests, depending on the battery level (if it falls under a
     * threshold or not).
     *
     * @return the interval, in milliseconds
     */
    private int getInterval() {
        // Strictly above the threshold counts as high battery, and equal counts as low, matching
        // isBatteryLow.
        return batteryLevel > batteryThreshold ? highBatteryInterval : lowBatteryInterval;
    }

    private int getSecondaryInterval() {
        return batteryLevel > batteryThreshold ? highBatteryFallbackInterval : lowBatteryFallbackInterval;
    }

    /**
     * Gets a value indicating whether the battery level is at or under the threshold.
     *
     * @param lastBatteryLevel the last known battery level expressed in the range 0 to 1
     * @return true if battery is low, false otherwise
     */
    private boolean isBatteryLow(float lastBatteryLevel) {
        return lastBatteryLevel <= batteryThreshold;
    }

    /**
     * Refreshes the location updates according to the desired frequency.
     */
    public void refreshLocation() {

        if (null != provider) {
            provider.scheduleNextRequest();
        }
    }

    /**
     * Gets the last logged location if any.
     *
     * @return the last known location
     */
    public static Location getLastLocation(Context context) {
        return loadStoredLocation(context);
    }

    /**
     * Stores the provider's last location if it is newer than the stored one and starts a location
     * request. If location requests are not allowed, the next request is rescheduled instead.
     */
    public void requestLocation(int wakeLockId) {

        if (null != provider) {

            if (AdUtils.canRequestLocation(context)) {
                Location last = fixLocationTime(provider.getLastLocation());

                if (null != last) {
                    Location lastKnown = loadStoredLocation(context);
                    // The provider's fix replaces the stored one only when it is strictly newer.
                    if (null == lastKnown || last.getTime() > lastKnown.getTime()) {
                        // save the location only if it's newer than previous one
                        storeCurrentLocation(context, last);
                    }
                }

                // A reference of its own for startRequest. The release at the end balances the
                // caller's reference on every path, including a null provider.
                WakeLockManager.getInstance().addWakeLockReference(wakeLockId);

                provider.startRequest(
                        wakeLockId);
            } else {
                provider.rescheduleWithDefault();
            }
        }

        WakeLockManager.getInstance().releaseWakeLock(wakeLockId);
    }

    /**
     * Stops the location handler and releases pending resources.
     */
    public void shutdown() {

        // Listeners are cleared first so that a location dispatched during shutdown reaches no
        // one.
        listeners.clear();

        context.unregisterReceiver(batteryReceiver);
        disposeProvider();
    }

    public void setConfig(LocationConfig2 locationConfig, float batteryThreshold) {
        applyConfig(locationConfig, batteryThreshold);
        boolean updateProvider = true;

        // The provider is recreated only when the preference flips and the current source type
        // does not match it; otherwise its config is updated in place.
        if (preferAlternative != locationConfig.getForceAlternative()) {
            preferAlternative = locationConfig.getForceAlternative();

            if (null == provider) {
                provider = createProvider();
                updateProvider = false;
            } else if ((preferAlternative
                        && provider.getSourceType() != LocationProvider.ProviderType.ALTERNATIVE)
                        || (!preferAlternative
                        && provider.getSourceType() != LocationProvider.ProviderType
                        .GOOGLE)) {
                provider = createProvider();
                updateProvider = false;
            }
        }

        if (updateProvider && null != provider) {
            provider.updateConfig(buildConfig(), getLastLocation(context) != null);
        }
    }

    public void addListener(LocationCallback locationCallback) {
        // Duplicate registrations are ignored, and the first registration's looper is kept.
        if (!listeners.containsKey(locationCallback)) {
            listeners.put(locationCallback, Looper.myLooper());
        }
    }
}
