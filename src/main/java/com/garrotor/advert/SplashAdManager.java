package com.garrotor.advert;

import android.app.Activity;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Process-wide splash ad settings. start registers a listener on VerveAdSDK that requests a splash
 * ad on app state changes, at most once per interval.
 */
public class SplashAdManager {

    /**
     * volatile is what makes the double-checked locking in instance() sound: no thread can see a
     * partly built manager.
     */
    private static volatile SplashAdManager instance;

    /**
     * 15 * 60 * 1000 = 900000 ms, 15 minutes.
     */
    private int intervalMs = 15 * 60 * 1000; // minimum time between splash ads
    private int timeoutMs = SplashAdActivity.SPLASH_AD_TIMEOUT_MS;
    private int durationMs = SplashAdActivity.SPLASH_AD_DURATION_MS;

    private String adKeyword;
    private Category category;
    private boolean limitUserTracking;
    private boolean showSplashImage;

    private SplashAdManager() {}

    public static SplashAdManager instance() {
        if (instance == null) {

            synchronized (SplashAdManager.class) {

                if (instance == null) {
                    instance = new SplashAdManager();
                }
            }
        }

        return instance;
    }

    /**
     * setAppStateListener is reached by reflection. Errors are logged, never thrown.
     */
    private void setListenerReflectively(VerveAdSDK sdk, AppStateListener listener) {
        if (sdk != null) {
            try {
                final Method setAppStateListener = sdk.getClass().getDeclaredMethod("setAppStateListener", AppStateListener.class);
                setAppStateListener.setAccessible(true);
                setAppStateListener.invoke(sdk, listener);
            }
            catch (Exception e) {
                VerveLog.logError("SplashAdManager, error: " + e.getMessage());
            }
        }
    }

    private VerveAdSDK getSdk() {
        VerveAdSDK sdk = VerveAdSDK.instance();
        if (sdk == null){
            throw new IllegalStateException("Verve AdSDK needs to be initialized before you can use SplashAdManager!");
        }
        return sdk;
    }

    /**
     * getSdk throws when the SDK is not initialized. start and stop catch it and only log a
     * warning.
     */
    public void start() {
        try {
            VerveAdSDK sdk = getSdk();
            setListenerReflectively(sdk, new SplashStateListener());
        } catch (Exception e) {
            VerveLog.logWarning("Cannot start Splash Manager: AdSdk is not initialized!");
        }
    }

    public void stop() {
        try {
            VerveAdSDK sdk = getSdk();
            setListenerReflectively(sdk, null);
        } catch (Exception e) {
            VerveLog.logWarning("Cannot stop Splash Manager: AdSdk is not initialized!");
        }
    }

    private class SplashStateListener implements AppStateListener {
        @Override
        public void onAppStateChanged(Activity activity, boolean firstInit) {
            if (activity != null && VerveAdSDK.isOn(activity)) {
                // firstInit skips the interval check. Example: last shown at T with a 900000 ms
                // interval means the next ad comes only once now - T > 900000.
                if (firstInit || System.currentTimeMillis() - SplashAdActivity.getSplashAdLast(activity) > intervalMs) {
                    AdRequest adRequest = new AdRequest();
                    adRequest.setCategory(category);
                    adRequest.setLimitUserTrackingEnabled(limitUserTracking);
                    SplashAd splashAd = new SplashAd(activity);
                    if (!TextUtils.isEmpty(adKeyword)) {
                        splashAd.setAdKeyword(adKeyword);
                    }
                    splashAd.setTimeout(timeoutMs);
                    splashAd.setDuration(durationMs);
                    // The splash image is shown only on first init, even when enabled.
                    splashAd.setShowSplashImage(firstInit && showSplashImage);
                    splashAd.requestAd(adRequest);
                }
            }
        }
    }

    /**
     * How long to wait to fetch a Splash Ad. If it is not fetched within this time, go to the main app. The default is 1.5 sec.
     */
    public void setTimeout(int ms) {
        // Negative values throw IllegalArgumentException; 0 is allowed. New values apply only to
        // ads requested afterwards.
        checkNonNegative(ms);
        timeoutMs = ms;
    }

    /**
     * For how long to show the Ad in milliseconds. The default is 4 sec.
     */
    public void setDuration(int ms) {
        checkNonNegative(ms);
        durationMs = ms;
    }

    /**
     * Time to wait before showing next Splash Ad. The default is 15 min.
     */
    public void setInterval(int ms) {
        checkNonNegative(ms);
        intervalMs = ms;
    }

    public int getTimeout() {
        return timeoutMs;
    }

    public int getDuration() {
        return durationMs;
    }

    public int getInterval() {
        return intervalMs;
    }

    /**
     * Keywords to target Ad better.
     */
    public void setAdKeyword(String adKeyword) {
        this.adKeyword = adKeyword;
    }

    /**
     * Set category to be used for Ad Request.
     */
    public void setCategory(Category category) {
        this.category = category;
    }

    /**
     * Set Ad tracking to be used for Ad Request.
     */
    public void setLimitUserTrackingEnabled(boolean limitUserTracking) {
        this.limitUserTracking = limitUserTracking;
    }

    /**
     * Whether the app's splash image is shown with the splash ad on app start.
     *
     * @param showSplashImage
     *            true to show the splash image
     */
    public void setShowSplashImageOnAppStart(boolean showSplashImage) {
        this.showSplashImage = showSplashImage;
    }

    private void checkNonNegative(int val) {
        if (val < 0) {
            throw new IllegalArgumentException("Value cannot be negative!");
        }
    }

}
