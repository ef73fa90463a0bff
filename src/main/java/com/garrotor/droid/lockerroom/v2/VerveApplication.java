/*
 * Acts as the process-wide application singleton: it sets up logging and a chaining crash handler
 * in every process, but only in the app's main process does it build the content API manager, ad
 * SDK, cast support, configuration, push, locale and flexible UI. After setup it registers itself
 * for foreground/background callbacks, and onAppBackgroundStateChanged drives the runtime work. On
 * each return to the foreground it counts a session, refreshes the location and restarts a
 * 15-minute refresh timer, may start CSS auto refresh, may show the rate dialog and may request a
 * splash ad. Going to the background, or the root activity finishing, stops the timer and CSS
 * refresh through cleanupOnFinish. Push start is handed off through a single pending listener slot
 * that is filled by isPushStarted and drained once the push API reports it has started.
 */
package com.garrotor.droid.lockerroom.v2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.garrotor.advert.AppBackgroundListener;
import com.garrotor.advert.SplashAd;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.droid.lockerroom.Configuration;
import com.garrotor.droid.lockerroom.ads.VerveAdUtils;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.ContentApiManager;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.pushnotifications.PushHandler;
import com.garrotor.droid.lockerroom.v2.facebook.FacebookEventHelper;
import com.garrotor.droid.lockerroom.v2.flexibleui.FlexibleUiHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.listingads.AdConfig;
import com.garrotor.droid.lockerroom.v2.flexibleui.listingads.ListingAdConfig;
import com.garrotor.droid.lockerroom.v2.rateapp.RateApp;
import com.garrotor.droid.lockerroom.v2.videoplayer.cast.CastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides app code with access to the main app class
 */
public class VerveApplication extends MultiDexApplication implements AppBackgroundListener {

    /**
     * 15 minutes, or 900,000 ms, between location refreshes while the app stays in the foreground.
     */
    private static final long locationRefreshInterval = DateUtils.MINUTE_IN_MILLIS * 15;
    /**
     * Assigned at the start of onCreate, before super.onCreate, so getInstance() is already usable
     * during the rest of startup (readAppIdString relies on it).
     */
    private static VerveApplication instance;
    private Configuration configuration;
    private ContentApiManager contentApiManager;
    private FlexibleUiHandler flexibleUiHandler;
    private PushHandler pushHandler;
    private LocationPageViewRunnable locationPageViewRunnable;
    private EventLogger eventLogger;
    private ListingAdConfig listingAdConfig;
    private boolean inForeground;
    private boolean comingFromBackground;
    private boolean backgroundForExternalActivity;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * Kept only in memory, unlike the splash-ad pause flag, which is stored in SharedPreferences.
     */
    private boolean pausedForInterstitialAd = false;
    private boolean pushStarted;
    /**
     * Holds a single slot, so a second isPushStarted call made before push starts replaces the
     * earlier listener, and only the last one is notified.
     */
    private PushHandler.PushStartListener pendingPushStartListener;
    private PushHandler.PushStartListener pushStartListener;
    private Handler handler;
    /**
     * -1 means no activity hash has been recorded yet.
     */
    private int lastActivityInForegroundHash = -1;
    /**
     * Set to true by getLastLocation whenever a fresh location arrives; no code in this class sets
     * it back to false.
     */
    boolean weatherRefreshNeeded;

    /**
     * Whether the bundled Taboola ad snippets contain the device id placeholder
     */
    private boolean taboolaAdDeviceIdHandling;

    /**
     * Gets the application instance
     */
    public static VerveApplication getInstance() {
        return instance;
    }

    public ContentApiManager getCAPI() {
        return contentApiManager;
    }

    /**
     * Accesses the application configuration
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    public EventLogger getEventLogger() {
        return eventLogger;
    }

    public PushHandler getPushHandler () {
        return pushHandler;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        installLeakCanary();
        initPlaceholder();
        // These only need to run in the main process of this application.
        // To make sure of that we verify the process name against the list of running processes

        ActivityManager.RunningAppProcessInfo currentInfo = getCurrentProcessInfo();

        // If the process lookup finds no match, the fallback info has no process name, equals
        // returns false, and the process is treated as a secondary one, leaving the managers below
        // null.
        boolean isMainProcess = getPackageName().equals(currentInfo.processName);

        // The logger must exist before the crash handler is installed, because that handler writes
        // through eventLogger.
        eventLogger = new EventLogger(this);
        installExceptionHandler();

        eventLogger.logDebugOther("VerveApplication-OnCreate", String.format("Process: %s, PID: %s", currentInfo.processName, currentInfo.pid));

        if (isMainProcess) {
            Logger.logDebug(VerveUtils.isTablet() ? "device is TABLET" : "device is PHONE");

            // Scans bundled HTML assets once at startup; the cached answer is served by
            // isTaboolaAdDeviceIdHandling.
            taboolaAdDeviceIdHandling = hasTaboolaDeviceIdAsset();

            //init content api manager first
            contentApiManager = new ContentApiManager(this);

            // Runs after contentApiManager exists, because later steps such as getLastLocation
            // read the ad API through that manager.
            VerveAdSDK.initialize(this);

            //read app id
            readAppIdString();
            CastManager.init(this);

            //init config
            configuration = new Configuration();
            try {
                // A failure while loading the configuration or initializing the pageview and video
                // handlers aborts startup with IllegalStateException; the original exception is
                // not attached.
                configuration.load();

                //init pageview handlers
                contentApiManager.initPageviewHandlers(configuration);
                //init video play handlers
                contentApiManager.initVideoPlayHandlers(configuration);
            } catch (Exception ex) {
                throw new IllegalStateException("Invalid configuration");
            }

            // look for a recently used location
            Location lastLocation = getLastLocation();
            // getLastLocation already passes a fresh ad-API location to contentApiManager; this
            // call also applies a stored older location when no fresh one exists.
            if (lastLocation != null)
                contentApiManager.setLocation(lastLocation);

            //initialize Facebook SDK
            FacebookEventHelper.initializeSdk(getApplicationContext());


            // Push setup runs here, in the main process only, so pushHandler stays null in every
            // other process.
            setupPushHandler();

            // apply the default locale
            VerveFragmentActivity.handleDefaultLocale(getApplicationContext());

            // initialize flexible ui
            flexibleUiHandler = new FlexibleUiHandler(getApplicationContext(), false);

            // Registers this object so that onAppBackgroundStateChanged receives the foreground
            // and background transitions.
            InvokeHelper.addBackgroundStateListener(this, 1000);
        }
    }

    private void setupPushHandler() {
        pushHandler = PushHandler.createPushHandler();
        // A null handler means push is not configured, so no components are enabled and
        // pushStarted stays false for the life of the process.
        if (pushHandler != null) {
            // enable push components
            PushHandler.setComponentsEnabled(this, 0, true);
            // On start, the listener sets pushStarted and notifies any pending listener exactly
            // once, clearing the slot afterward.
            pushStartListener = new PushHandler.PushStartListener() {
                @Override
                public void onPushStarted() {
                    pushStarted = true;
                    if (pendingPushStartListener != null) {
                        pendingPushStartListener.onPushStarted();
                        pendingPushStartListener = null;
                    }
                }
            };
            pushHandler.start(this, pushStartListener);
        }
        else {
            eventLogger.logWarningConfig("VerveApplication - onCreate", "Push Notifications Not Configured");
        }
    }

    private void installLeakCanary() {
        // installed via reflection so the app works when LeakCanary is not bundled
        try {
            // Loaded by reflection so the build works with or without the leak-detection library;
            // if the class is missing, the error is only logged.
            Class leakCanaryClass = Class.forName("com.squareup.leakcanary.LeakCanary");
            Method installMethod = leakCanaryClass.getDeclaredMethod("install", Application.class);
            installMethod.invoke(null, this);
        } catch (Exception ex) {//not found
            Logger.logError("Init Crashlytics: " + ex.getMessage());
        }
    }

    private void initPlaceholder() {
    }


    private void readAppIdString() {
        // getIdentifier returns 0 when no string resource with that name exists, so the read is
        // skipped in that case.
        int resId = getResources().getIdentifier("app_id", "string", getInstance().getPackageName());
        if (resId > 0) {
            String appIdString = getResources().getString(resId);
        }
    }

    /**
     * Finds the running-process entry whose pid matches this process; if the list is null or has
     * no match, it returns an empty info object instead of null.
     */
    private ActivityManager.RunningAppProcessInfo getCurrentProcessInfo() {
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == android.os.Process.myPid()) {
                    return info;
                }
            }
        }

        return new ActivityManager.RunningAppProcessInfo();
    }

    /**
     * Checks if the app is in the foreground or not.
     *
     * @return Whether the app is in the foreground.
     */
    public boolean isInForeground() {
        return inForeground;
    }

    public boolean isComingFromBackground() {
        return comingFromBackground;
    }

    public boolean isPausedForSplashAd() {
        // Stored in default SharedPreferences, so this flag survives process restarts, unlike
        // pausedForInterstitialAd.
        return PreferenceManager.getDefaultSharedPreferences(VerveApplication.this)
                .getBoolean("SplashAdActivity.PausedForSplashAd", false);
    }

    public void setPausedForSplashAd(boolean pausedForSplashAd) {
        PreferenceManager.getDefaultSharedPreferences(VerveApplication.this).edit().
                putBoolean("SplashAdActivity.PausedForSplashAd", pausedForSplashAd).apply();
    }

    public boolean isPausedForInterstitialAd() {
        return pausedForInterstitialAd;
    }

    public void setPausedForInterstitialAd(boolean pausedForInterstitialAd) {
        this.pausedForInterstitialAd = pausedForInterstitialAd;
    }

    public int getLastActivityInForegroundHash() {
        return lastActivityInForegroundHash;
    }

    public void setLastActivityInForegroundHash(int lastActivityInForegroundHash) {
        this.lastActivityInForegroundHash = lastActivityInForegroundHash;
    }

    public void setBackgroundForExternalActivity() {
        backgroundForExternalActivity = true;
    }

    public void onFinishing() {
        // Called by the root activity when it finishes
        Logger.logDebug("Root activity is finishing!");
        cleanupOnFinish();
    }

    /**
     * Returns <code>true</code> if the Push API was started.  If the API was not started, passes a listener to be
     * called once the API starts.  At that point, the listener will be cleared.
     *
     * @param pushStartListenerIn A listener to be called when the Push API starts.
     * @return Whether the Push API is started.
     */
    public boolean isPushStarted(PushHandler.PushStartListener pushStartListenerIn) {
        // The listener is stored only while push has not started; when this returns true the
        // caller acts at once and the listener is never called.
        if (!pushStarted) {
            pendingPushStartListener = pushStartListenerIn;
        }
        return pushStarted;
    }

    public Location getLastLocation() {
        // A fresh location from the ad API takes priority; it is saved to settings and marks
        // weather as needing a refresh.
        Location location = contentApiManager.getAdApi().getLocation();
        if (location != null) {
            //if current location is not null - store location and set weather refresh flag
            SettingsManager.getInstance().setLastLocation(location);
            contentApiManager.setLocation(location);
            weatherRefreshNeeded = true;
        }
        // Returns the stored value, which is the fresh location if one arrived, an older saved one
        // otherwise, or null if none was ever saved.
        return SettingsManager.getInstance().getLastLocation();
    }

    /**
     * Each run refreshes the location and then schedules the next run, forming a chain that
     * repeats every 15 minutes until it is cancelled.
     */
    private void refreshLocationAndSchedule() {
        getLastLocation();

        //set new timer
        startLocationPageViewTimer();

    }

    /**
     * Cancelling first ensures that only one runnable is ever pending, even when a foreground
     * transition restarts the timer.
     */
    private void startLocationPageViewTimer() {
        //cancel if needed
        cancelLocationPageViewTimer();
        // A Handler built with no arguments binds to the calling thread's Looper, so the runnable
        // runs on the thread that started the timer.
        handler = new Handler();
        locationPageViewRunnable = new LocationPageViewRunnable();
        handler.postDelayed(locationPageViewRunnable, locationRefreshInterval);
    }

    private void stopLocationPageViewTimer() {
        cancelLocationPageViewTimer();
    }

    private void cancelLocationPageViewTimer() {
        if (handler != null) {
            if (locationPageViewRunnable != null) {
                // The enabled flag is cleared as well as removing callbacks, so a run that was
                // already dequeued becomes a no-op.
                locationPageViewRunnable.cancel();
                handler.removeCallbacks(locationPageViewRunnable);
                locationPageViewRunnable = null;
            }

            handler = null;
        }
    }


    public boolean isWeatherRefreshNeeded() {
        return weatherRefreshNeeded;
    }

    public FlexibleUiHandler getFlexibleUiHandler() {
        // Created lazily only when onCreate did not create it, which happens outside the main
        // process; in that case the CSS layout mode setting chooses the constructor flag.
        if (flexibleUiHandler != null) {
            return flexibleUiHandler;
        }
        flexibleUiHandler = new FlexibleUiHandler(getApplicationContext(), SettingsManager.getInstance().getCategoryLayoutMode() == SettingsManager.CategoryLayoutMode.CSS);
        return flexibleUiHandler;
    }

    private void cleanupOnFinish() {
        // Do some app cleanup here that has to happen regardless of the state of the activity stack
        SettingsManager settingsManager = SettingsManager.getInstance();
        stopLocationPageViewTimer();
        // Auto refresh is stopped only when both the remote-CSS and auto-refresh settings are on,
        // matching the condition that starts it.
        if (settingsManager.isRemoteCssActivated() && settingsManager.isCSSAutoRefreshEnabled()) {
            flexibleUiHandler.stopDiagnosticsAutoRefresh();
        }
        settingsManager.setCSSAutoRefreshRestart(false);
    }

    private class LocationPageViewRunnable implements Runnable {

        /**
         * Volatile, so a cancel from one thread is seen by a run on another.
         */
        private volatile boolean enabled = true;

        @Override
        public void run() {
            if (enabled) {
                refreshLocationAndSchedule();
            }
        }

        public void cancel() {
            enabled = false;
        }
    }

    @Override
    public void onAppBackgroundStateChanged(Activity activity) {
        Logger.logDebug("onAppBackgroundStateChanged: " + activity);
        // True only on a background-to-foreground transition: with inForeground false and an
        // activity passed, it becomes true; a later call with another activity while still in the
        // foreground makes it false.
        comingFromBackground = !inForeground && activity != null;
        inForeground = activity != null;
        // A finishing activity counts as foreground for the flags above, but triggers none of the
        // session work below.
        if (activity != null && !activity.isFinishing()) {
            RateApp.incrementSessionCounter();
            //refresh location
            refreshLocationAndSchedule();
            SettingsManager settingsManager = SettingsManager.getInstance();
            if (settingsManager.isRemoteCssActivated() && settingsManager.isCSSAutoRefreshEnabled() && !settingsManager.isCSSAutoRefreshRestart()) {
                    flexibleUiHandler.diagnosticsAutoRefresh();
            }
            if (activity instanceof VerveFragmentActivity) {
                if (RateApp.shouldShowRateDialog() && !activity.isFinishing() && !((VerveFragmentActivity) activity).isPaused()) {
                    RateApp.showRateDialogFragment((VerveFragmentActivity) activity);
                }
                if (!backgroundForExternalActivity) {
                    boolean hierarchyAvailable = !contentApiManager.isHierarchyObsolete();
                    if (hierarchyAvailable) {
                        // Milliseconds since the last splash ad; for example, if the ad was
                        // 600,000 ms ago and the interval is 1,800,000, the check fails and no ad
                        // is requested.
                        long adSince = System.currentTimeMillis() - settingsManager.getSplashAdLast();
                        if (contentApiManager.isSplashAdActive() && adSince > contentApiManager.getSplashAdInterval()) {

                            SplashAd splashAd = new SplashAd(activity, contentApiManager.getAdApi());
                            splashAd.setTimeout(contentApiManager.getSplashAdTimeout());
                            splashAd.setDuration(contentApiManager.getSplashAdDuration());
                            VerveAdUtils.requestSplashAd(splashAd, contentApiManager.getMenuHierarchy());
                        }
                    }
                }
                backgroundForExternalActivity = false;
            }
        } else if (activity == null) {
            cleanupOnFinish();
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Installed right after the base context is attached, before any class from a secondary
        // dex is loaded.
        MultiDex.install(this);
    }

    private void installExceptionHandler() {
        // The previous handler is kept so that crashes still reach it after being logged here.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }

    private Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // Logs the crash and flushes the log; any failure while logging is swallowed, and
            // finally always hands the crash to the previous handler.
            try {
                eventLogger.logErrorOther("VerveApplication-exceptionHandler", ex.getMessage());
                eventLogger.forceWrite();
            } catch (Exception exLocal) {
                Logger.logDebug(exLocal.getMessage());
            } finally {
                defaultExceptionHandler.uncaughtException(thread, ex);
            }
        }
    };

    @Nullable
    public ArrayList<AdConfig> getListingAdConfigs() {
        // Returns null when no listing ad config has been set.
        return listingAdConfig != null ? listingAdConfig.adConfigs : null;
    }

    @Nullable
    public ListingAdConfig getListingAdConfig() {
        return listingAdConfig;
    }

    public void setListingAdConfig(ListingAdConfig listingAdConfig) {
        this.listingAdConfig = listingAdConfig;
    }

    private boolean hasTaboolaDeviceIdAsset() {
        boolean result = false;
        // Both assets are checked and their results are combined with OR, so a marker in either
        // file is enough.
        String v2_story_inline_fragment = VerveUtils.readAsset("v2_story_inline_fragment.html");
        if (!TextUtils.isEmpty(v2_story_inline_fragment)) {
            result = isTaboolaDeviceIdSnippet(v2_story_inline_fragment);
        }
        String v2_story_footer = VerveUtils.readAsset("v2_story_footer.html");
        if (!TextUtils.isEmpty(v2_story_footer)) {
            result |= isTaboolaDeviceIdSnippet(v2_story_footer);
        }
        return result;
    }

    private boolean isTaboolaDeviceIdSnippet(@NonNull String string) {
        // A case-insensitive match that requires both the ad-provider name and the device-id
        // placeholder to be present.
        String lowerCase = string.toLowerCase();
        return lowerCase.contains("taboola") &&
                lowerCase.contains("###deviceid###");
    }

    public boolean isTaboolaAdDeviceIdHandling() {
        return taboolaAdDeviceIdHandling;
    }

}
