package com.garrotor.droid.lockerroom.v2;

import android.content.Context;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdView;
import com.garrotor.advert.AppBackgroundListener;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.SplashAd;
import com.garrotor.advert.SplashAdView;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.adattribution.AdvAttributionSettings;
import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.droid.lockerroom.common.Logger;

import java.lang.reflect.Method;

/**
 * Uses reflection to call non-public methods of VerveSDK.
 */
public class InvokeHelper {

    /**
     * Call the VerveSDK RequestAd method in Ad View.
     * @param adView Ad View to do ad request.
     * @param adRequest The instance of ad request.
     * @param showFeedbackButton <tt>true</tt> to show the feedback button.
     * @param isAdminMode        <tt>true</tt> to request the ad in admin mode.
     * @throws java.lang.Exception Invoke method exception.
     */
    public static void requestAd(final AdView adView, final AdRequest adRequest, final boolean showFeedbackButton, final boolean isAdminMode)
            throws Exception {
        // getDeclaredMethod sees only methods declared on the runtime class itself, with exactly
        // the parameter types (AdRequest, boolean, boolean). If a subclass of AdView is passed in,
        // this throws NoSuchMethodException, and that exception reaches the caller.
        final Method requestADM = adView.getClass().getDeclaredMethod("requestAd", new Class[]{AdRequest.class, boolean.class, boolean.class});
        // requestAd is not public, so without setAccessible the invoke below throws
        // IllegalAccessException.
        requestADM.setAccessible(true);
        // Any exception thrown inside requestAd reaches the caller wrapped in an
        // InvocationTargetException.
        requestADM.invoke(adView, new Object[]{adRequest, showFeedbackButton, isAdminMode});
    }


    /**
     * Call the VerveSDK RequestAd method in InterstitialAd.
     * @param interstitialAd Interstitial Ad to do ad request.
     * @param adRequest The instance of ad request.
     * @param showFeedbackButton <tt>true</tt> to show the feedback button.
     * @param isAdminMode        <tt>true</tt> to request the ad in admin mode.
     * @throws java.lang.Exception Invoke method exception.
     */
    public static void requestAd(final InterstitialAd interstitialAd, final AdRequest adRequest, final boolean showFeedbackButton, final boolean isAdminMode)
            throws Exception {
        // Uses the same exact-class lookup as the AdView overload, so it fails on subclasses in
        // the same way.
        final Method requestAIspl = interstitialAd.getClass().getDeclaredMethod("requestAd", new Class[]{AdRequest.class, boolean.class, boolean.class});
        requestAIspl.setAccessible(true);
        requestAIspl.invoke(interstitialAd, new Object[]{adRequest, showFeedbackButton, isAdminMode});
    }


    /**
     * Call the VerveSDK RequestAd method in either SplashAd or SplashAdView object.
     * @param splashAdIn Splash Ad object.
     * @param adRequest The instance of ad request.
     * @param showFeedbackButton <tt>true</tt> to show the feedback button.
     * @param isAdminMode        <tt>true</tt> to request the ad in admin mode.
     * @throws java.lang.Exception Invoke method exception.
     */
    public static void requestSplashAd(final Object splashAdIn, final AdRequest adRequest, final boolean showFeedbackButton, final boolean isAdminMode)
            throws Exception {
        // A null argument fails both instanceof checks, so null and any other type end in
        // IllegalArgumentException before any reflection runs.
        final boolean isAdView = splashAdIn instanceof SplashAdView;
        final boolean isAd = splashAdIn instanceof SplashAd;
        if (!isAdView && !isAd) {
            throw new IllegalArgumentException("No Splash Ad input!");
        }
        // For a SplashAdView the search starts at the superclass of its runtime class, so methods
        // declared on the runtime class itself are skipped. For a SplashAd the search starts at
        // its own runtime class.
        final Class<? extends Object> targetClass = isAdView ? splashAdIn.getClass().getSuperclass() : splashAdIn.getClass();
        final Method requestAIDM = findMethodInHierarchy(targetClass, "requestAd");
        requestAIDM.setAccessible(true);
        requestAIDM.invoke(splashAdIn, new Object[]{adRequest, showFeedbackButton, isAdminMode});
    }


    /**
     * Walks up from inputClass until some class declares methodName with (AdRequest, boolean,
     * boolean). The most derived declaration wins. If none is found all the way up to Object, this
     * throws NoSuchMethodException with no message.
     */
    private static Method findMethodInHierarchy(final Class<? extends Object> inputClass, final String methodName) throws NoSuchMethodException {
        Method result;

        try {
            result = inputClass.getDeclaredMethod(methodName, new Class[]{AdRequest.class, boolean.class, boolean.class});
            return result;

        } catch (NoSuchMethodException e) {
            // Object is the end of the chain; going further would pass a null superclass into the
            // recursion.
            if (inputClass == Object.class) {
                throw new NoSuchMethodException();
            }
            result = findMethodInHierarchy(inputClass.getSuperclass(), methodName);
        }

        return result;
    }


    /**
     * Enables or disables geofence attribution support.
     * @param ctx Context of the App.
     * @param enabled true to enable, false to disable.
     */
    public static void setGeofenceEnabled(final Context ctx, final boolean enabled) {
        // Every failure is caught and only logged at debug level, so the caller never learns
        // whether the setting was applied.
        try{
            // A new instance is created on each call, only to serve as the receiver of the
            // reflective call.
            final AdvAttributionSettings settings = new AdvAttributionSettings();
            final Method method = settings.getClass().getDeclaredMethod("setGeofenceEnabled", new Class[]{Context.class, boolean.class});
            method.setAccessible(true);
            method.invoke(settings, ctx, enabled);
        } catch (final Exception e){
            Logger.logDebug("setGeofenceEnabled, error: " + e.getMessage());
        }
    }

    /**
     * Enables or disables iBeacon attribution support.
     * @param ctx Context of the App.
     * @param enabled true to enable, false to disable.
     */
    public static void setIBeaconEnabled(final Context ctx, final boolean enabled) {
        try{
            final AdvAttributionSettings settings = new AdvAttributionSettings();
            final Method method = settings.getClass().getDeclaredMethod("setIBeaconEnabled", new Class[]{Context.class, boolean.class});
            method.setAccessible(true);
            method.invoke(settings, ctx, enabled);
        } catch (final Exception e){
            Logger.logDebug("setIBeaconEnabled, error: " + e.getMessage());
        }
    }

    /**
     * Switches the diagnostic mode.
     * @param ctx Context of the App.
     * @param enabled true to enable, false to disable.
     */
    public static void setDiagnosticMode(final Context ctx, final boolean enabled) {
        try{
            final AdvAttributionSettings settings = new AdvAttributionSettings();
            final Method method = settings.getClass().getDeclaredMethod("setDiagnosticMode", new Class[]{Context.class, boolean.class});
            method.setAccessible(true);
            method.invoke(settings, ctx, enabled);
        } catch (final Exception e){
            Logger.logDebug("setDiagnosticMode, error: " + e.getMessage());
        }
    }


    /**
     * Notifies the support service with the given action.
     *
     * @param ctx Application context.
     * @param action Notification action.
     */
    public static void notifySupportService(final Context ctx, final String action) {
        try{
            final SupportServiceUtils supportServiceUtils = new SupportServiceUtils();
            final Method method = supportServiceUtils.getClass().getDeclaredMethod("notifySupportService", new Class[]{Context.class, String.class, String.class});
            method.setAccessible(true);
            // The package name passed as the second String comes from ctx. A null ctx fails here
            // and is only logged.
            method.invoke(supportServiceUtils, ctx, ctx.getPackageName(), action);

        } catch (final Exception e){
            Logger.logDebug("notifySupportService, error: " + e.getMessage());
        }
    }

    /**
     * Sets partner keyword.
     *
     * @param partnerKeyword partner keyword.
     */
    public static void setPartnerKeyword(final String partnerKeyword) {
        try {
            final VerveAdSDK verveSDK = VerveAdSDK.instance();

            // If instance() returns null, the call is skipped with no log entry.
            if (verveSDK != null) {
                final Method method = verveSDK.getClass().getDeclaredMethod("setPartnerKeywordInternal",
                        new Class[] { String.class, String.class, boolean.class });
                method.setAccessible(true);
                // The package name comes from VerveApplication rather than a caller context, and
                // the third argument is always true.
                method.invoke(verveSDK, partnerKeyword, VerveApplication.getInstance().getPackageName(), true);
            }
        } catch (final Exception e){
            Logger.logDebug("notifySupportService, error: " + e.getMessage());
        }
    }

    /**
     * Set diagnostics config end point.
     *
     * @param diagnosticsConfigEndpoint diagnostics config end point.
     */
    public static void setDiagnosticsConfigEndpoint(final String diagnosticsConfigEndpoint) {
        try {
            final VerveAdSDK verveSDK = VerveAdSDK.instance();

            if (verveSDK != null) {
                final Method method = verveSDK.getClass().getDeclaredMethod("setDiagnosticConfigEndpoint", new Class[] { String.class } );
                method.setAccessible(true);
                method.invoke(verveSDK, diagnosticsConfigEndpoint);
            }
        } catch (final Exception e){
            Logger.logDebug("setDiagnosticsConfigEndpoint, error: " + e.getMessage());
        }
    }

    /**
     * Adds an {@link com.garrotor.advert.AppBackgroundListener} with the given timeout.
     *
     * @param listener listener to add.
     * @param timeout timeout passed to the SDK.
     */
    public static void addBackgroundStateListener(final AppBackgroundListener listener, final int timeout) {
        try {
            final VerveAdSDK verveSDK = VerveAdSDK.instance();

            if (verveSDK != null) {
                final Method method = verveSDK.getClass().getDeclaredMethod("addBackgroundStateListener", new Class[] { AppBackgroundListener.class, int.class} );
                method.setAccessible(true);
                method.invoke(verveSDK, listener, timeout);
            }
        } catch (final Exception e){
            Logger.logDebug("addBackgroundStateListener, error: " + e.getMessage());
        }
    }

    public static void addBackgroundStateListener(final AppBackgroundListener listener) {
        // Passes a timeout of 0 to the SDK.
        addBackgroundStateListener(listener, 0);
    }

    public static void removeBackgroundStateListener(final AppBackgroundListener listener) {
        try {
            final VerveAdSDK verveSDK = VerveAdSDK.instance();

            if (verveSDK != null) {
                final Method method = verveSDK.getClass().getDeclaredMethod("removeBackgroundStateListener", new Class[] { AppBackgroundListener.class } );
                method.setAccessible(true);
                method.invoke(verveSDK, listener);
            }
        } catch (final Exception e){
            Logger.logDebug("removeBackgroundStateListener, error: " + e.getMessage());
        }
    }

    static void setAdLogging(final Context context, final boolean isLoggingEnabled){
        try {
            final VerveAdSDK verveSDK = VerveAdSDK.instance();

            if (verveSDK != null){
                // The method name is used exactly as it stands. If it is absent from the SDK, this
                // shows up only as a debug log.
                final Method setLoggingMethod = verveSDK.getClass().getDeclaredMethod(
                        "setAdLoggingOverride", new Class[]{Context.class, boolean.class});
                setLoggingMethod.setAccessible(true);

                setLoggingMethod.invoke(verveSDK, context, isLoggingEnabled);
            }

        } catch (final Exception e) {
            Logger.logDebug("setAdLogging, error: " + e.getMessage());
        }

    }

    static boolean isAdLoggingEnabled(final Context context){
        // Stays false when there is no SDK instance or the reflective call fails, so false can
        // also mean the state could not be read.
        boolean result = false;
        try {
            final VerveAdSDK verveSDK = VerveAdSDK.instance();
            if (verveSDK != null) {
                final Method isLoggingEnabledMethod = verveSDK.getClass().getDeclaredMethod("isAdLoggingEnabled", new Class[]{Context.class});
                isLoggingEnabledMethod.setAccessible(true);
                // The cast unboxes the result. A null return throws here, is caught, and leaves
                // result false.
                result = (Boolean) isLoggingEnabledMethod.invoke(verveSDK, context);
            }

        } catch (final Exception e) {
            Logger.logDebug("isAdLoggingEnabled, error: " + e.getMessage());
        }
        return result;
    }

}
