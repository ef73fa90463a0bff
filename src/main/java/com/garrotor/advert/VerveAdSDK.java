package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.garrotor.advert.adattribution.AppStateBinder;
import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.demographics.DemographicsStorage;
import com.garrotor.advert.demographics.UserDemographicsData;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.permissions.RequestPermissionActivity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide singleton; the one instance lives in sharedInstance and is created only through
 * initialize() in the main process.
 */
public final class VerveAdSDK {

    public static final String GETTING_STARTED_LINK = "https://docs.example/sdk/wiki/Getting-Started#step-5-create-the-sdk-object";
    public static final String INTEGRATION_ERROR_TEXT = "VerveAdSDK Object not created! Please implement Step 5 in our Getting Started Guide. " + GETTING_STARTED_LINK;

    private static final String TAG = "VerveAdSDK";

    /**
     * This mode signals the sdk to turn on ad serving and any ad related services. In this mode, the sdk is fully functional.
     */
    public static final int MODE_ON = 1;
    /**
     * This mode signals the sdk to turn off ad serving along with any ad related services.
     */
    public static final int MODE_OFF = 0;
    /**
     * Preferences key under which the SDK mode is stored
     */
    private static final String SDK_MODE_KEY = "VerveAdSDK.SdkMode";
    /**
     * Indicates if a logging level was set manually on the Ad SDK object
     */
    private static boolean logLevelOverridden;
    /**
     * Set until the {@link AppStateListener} was notified of the app being launched
     */
    private static boolean firstStateNotifyPending = true;
    private static volatile VerveAdSDK sharedInstance;
    /**
     * Indicates whether or not the app is in the background or foreground
     */
    private boolean inBackground = true;
    /**
     * Tracks the app's foreground / background state while the SDK is on
     */
    private ActivityLifecycleTracker lifecycleTracker;
    /**
     * Connection to support service object.
     */
    private SupportServiceConnection supportServiceConnection;

    private AppStateListener appStateListener;

    private AppBackgroundNotifier backgroundStateListeners;

    private LocationPermissionDelegate locationPermissionDelegate;
    private StoragePermissionDelegate storagePermissionDelegate;
    /**
     * Indicates that a permission check is currently in progress and thus activity lifecycle tracker
     * shouldn't take any action when reporting that an activity was pushed to the background.
     */
    private boolean permissionRequestInProgress;
    /**
     * Intent to be executed when permission is granted/rejected. Can only execute one intent at a time.
     */
    private Intent pendingIntent;

    private UserDemographicsData userDemographics;
    /**
     * Endpoint used to override diagnostic config file path
     */
    private String diagnosticConfigEndpoint;
    /**
     * Holds the {@link AdView} objects that where created
     */
    private final List<AdView> adViews = new CopyOnWriteArrayList<>();
    private String currentActivityName;

    //
    // --- Init ---
    //

    private VerveAdSDK(Application app, @IntRange(from = 0L, to = 1L) int sdkMode, InitializationListener listener) {
        // Heuristic: if the process has already used more than 800 ms of CPU time, initialization
        // is assumed to run late, so only a warning is logged and startup continues.
        final long cpuTime = android.os.Process.getElapsedCpuTime();
        boolean initializedStartedOnUIThread = cpuTime > 800L;
        if (initializedStartedOnUIThread) {
            Log.w(TAG, "The Example Ad SDK should be initialized inside the Application's onCreate method!");
        }

        // Double-checked locking on a volatile field: only the first constructor call to get the
        // lock becomes the instance, and a later one has no effect. The listener is not called for
        // that later one.
        if (sharedInstance == null) {
            synchronized (VerveAdSDK.class) {
                if (sharedInstance == null) {
                    // Published before startSdkIfEnabled, so code reached during startup already
                    // finds the instance; the listener runs only after lifecycle tracking and the
                    // service bind have been started.
                    sharedInstance = this;
                    startSdkIfEnabled(app, sdkMode);

                    VerveLog.logInfo("VerveAdSDK initialized." );
                    if (listener != null) {
                        listener.onInitialized(this);
                    }
                }
            }
        }
    }

    /**
     * Initialization of VerveAdSDK with {@link #MODE_ON} and a Partner keyword that is set in the resources.
     *
     * @param app The application's context that used for the initialization of the Ad SDK.
     */
    @Deprecated
    public static void initialize(Application app) {
        // An empty keyword here makes applyPartnerKeyword fall back to the keyword from the
        // resources.
        initialize(app, "", MODE_ON, null);
    }

    /**
     * Initialize VerveAdSDK with {@link #MODE_ON} and a Partner keyword that is set in the resources.
     *
     * @param app      The application's context that used for the initialization of the Ad SDK.
     * @param listener Listener to get a callback for initialization. Not called if initialization fails.
     */
    @Deprecated
    public static void initialize(Application app, InitializationListener listener) {
        initialize(app, "", MODE_ON, listener);
    }

    /**
     * Initialization of VerveAdSDK with {@link #MODE_ON}.
     *
     * @param app            The application's context that used for the initialization of the Ad SDK.
     * @param partnerKeyword The Partner keyword for the initialization of the Ad SDK.
     */
    public static void initialize(Application app, @NonNull String partnerKeyword) {
        initialize(app, partnerKeyword, MODE_ON, null);
    }

    /**
     * Initializes VerveAdSDK with {@link #MODE_ON} and provides the initialization {@link InitializationListener callback} if the SDK was initialized successfully.
     *
     * @param app            The application's context that used for the initialization of the Ad SDK
     * @param partnerKeyword The Partner keyword for the initialization of the Ad SDK
     * @param listener       Listener to get a callback for initialization. Not called if initialization fails
     */
    public static void initialize(Application app, @NonNull String partnerKeyword, InitializationListener listener) {
        initialize(app, partnerKeyword, MODE_ON, listener);
    }

    /**
     * Initialization of VerveAdSDK by passing the desired SDK mode ({@link #MODE_ON} or {@link #MODE_OFF})
     *
     * @param app            The application's context that used for the initialization of the Ad SDK
     * @param partnerKeyword The Partner keyword provided for the initialization of the Ad SDK
     * @param sdkMode        The desired SDK mode to start the Ad SDK with (can be changed later)
     */
    public static void initialize(Application app, @NonNull String partnerKeyword, @IntRange(from = 0L, to = 1L) int sdkMode) {
        initialize(app, partnerKeyword, sdkMode, null);
    }

    /**
     * Initialize VerveAdSDK and provides the initialization {@link InitializationListener callback} if the SDK was initialized successfully.
     *
     * @param app            The application's context that used for the initialization of the Ad SDK.
     * @param partnerKeyword The Partner keyword provided for the initialization of the Ad SDK.
     * @param sdkMode        The desired SDK mode to start the Ad SDK with ({@link #MODE_ON} or {@link #MODE_OFF}).
     * @param listener       Listener to get a callback for initialization. Not called if initialization fails.
     */
    public static void initialize(Application app, @NonNull String partnerKeyword, @IntRange(from = 0L, to = 1L) int sdkMode, InitializationListener listener) {
        // Runs in every process that calls this. Outside the main process the call does nothing,
        // and the listener is never called there.
        boolean isMain = isMainProcess(app);
        //
        // --- Do not initialize in different processes and if already initialized ---
        //
        if (sharedInstance == null && isMain) {
            // Stored before the init steps so the keyword is set even if a version check then
            // fails.
            applyPartnerKeyword(app, partnerKeyword);
            if (initOrCrash(app)) {
                // The mode is persisted before construction; isOn and isInitialized read only this
                // stored value.
                saveSdkMode(app, sdkMode);
                new VerveAdSDK(app, sdkMode, listener);

                // Runs only when the version chain passed. If construction lost the race, this
                // still runs.
                new VersionChecker().checkVersion(app);
            }
        } else if (sharedInstance != null && isMain) {
            VerveLog.logInfo("VerveAdSDK is already initialized.");
            if (listener != null) {
                listener.onInitialized(sharedInstance);
            }
        }
    }

    /**
     * Evaluates the Ad SDK Partner keyword from the resources and from the initialization method. Then sets the Partner keyword if needed.
     * The Partner keyword should be set from initialization method. Only in case that it wasn't set there it should be in the resources.
     *
     * @param context             The application's context that used for the initialization of the Ad SDK.
     * @param inputPartnerKeyword The Partner keyword for the initialization of the Ad SDK.
     */
    private static void applyPartnerKeyword(Context context, String inputPartnerKeyword) {
        // The keyword passed to initialize wins over the resource value. The resource value is
        // used only when the argument is empty. When both are empty, an error is logged, nothing
        // is stored and initialization still goes on.
        final String resourcePartnerKeyword = AdUtils.getStringResource(context, "verve_sdk_partner_keyword");
        final boolean isKeywordInResourcesProvided = !TextUtils.isEmpty(resourcePartnerKeyword);
        final boolean isKeywordInputProvided = !TextUtils.isEmpty(inputPartnerKeyword);
        String finalPartnerKeyword = inputPartnerKeyword;
        if (!isKeywordInputProvided && !isKeywordInResourcesProvided) {
            Log.e(TAG, "VerveAdSDK - The Partner keyword is empty or was not provided both in the initialization method and in the resources, please provide a valid Partner keyword in order for the AdSDK to work properly.");
        } else {
            if (isKeywordInResourcesProvided && isKeywordInputProvided) {
                Log.w(TAG, "VerveAdSDK - The Partner keyword \"" + resourcePartnerKeyword + "\" that was set in the resources will be overridden with the new Partner keyword: " + inputPartnerKeyword);
            } else if (isKeywordInResourcesProvided) {
                finalPartnerKeyword = resourcePartnerKeyword;
                Log.w(TAG, "VerveAdSDK - The Partner keyword was not provided in the initialization method! The Partner keyword \"" + resourcePartnerKeyword + "\" that was set in the resources will be used as the global Partner keyword.");
            } else {
                Log.i(TAG, "VerveAdSDK - The Partner keyword provided in the initialization method \"" + inputPartnerKeyword + "\" will be used as the global Partner keyword.");
            }
            storePartnerKeywordReflectively(context, finalPartnerKeyword);
        }
    }

    /**
     * Storing the Partner keyword via reflection.
     *
     * @param context The application's context that used for the initialization of the Ad SDK.
     * @param keyword Partner keyword to store.
     */
    private static void storePartnerKeywordReflectively(Context context, @NonNull String keyword) {
        // Any reflection failure is swallowed, so a missing or renamed storePartnerKeyword
        // silently leaves the keyword unstored.
        try {
            Method storeVerveKeyword = SupportServiceUtils.class.getDeclaredMethod("storePartnerKeyword", Context.class, String.class);
            storeVerveKeyword.setAccessible(true);
            storeVerveKeyword.invoke(null, context, keyword);
        } catch (Exception e) {
            // Ignore exception
        }
    }
    /**
     * Check if all dependencies are in place and initialize the SDK.
     *
     * @param context Application's context that used for the initialization of the Ad SDK.
     * @return true if all dependencies are in place and the SDK initialized successfully
     */
    private static boolean initOrCrash(Context context) {
        // A failing check does not throw to the caller. The SDK is left unconstructed and the
        // failure is rethrown later.
        boolean initializedSuccessfully = true;
        try {
            runInitSteps(context);
        } catch (final Exception e) {
            initializedSuccessfully = false;
            // Post the crash so the current thread won't be stopped
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalArgumentException(e.getMessage());
                }
            }, 2000);
        }
        return initializedSuccessfully;
    }

    /**
     * Run each step in initialization sequence.
     *
     * @param context Application's context that used for the initialization of the Ad SDK.
     * @throws Exception if a critical error occured.
     */
    private static void runInitSteps(Context context) throws Exception {
        // Order matters: the first checker becomes the head of the chain.
        runInitChain(context,
                new IasVersionChecker(),
                new ElnotecVersionChecker()
        );

    }

    /**
     * Links the version checkers into a chain and runs the chain from its head.
     *
     * @param context      Application's context that used for the initialization of the Ad SDK.
     * @param stepsToCheck List of version checker class objects.
     * @throws Exception if a critical error occured.
     */
    private static void runInitChain(Context context, @NonNull SdkVersionChecker... stepsToCheck) throws Exception {
        // Each step is linked to the next through setParent, and only the head is called directly;
        // an empty argument list runs nothing.
        SdkVersionChecker head = null;
        SdkVersionChecker current = null;

        for (SdkVersionChecker sdkVersionChecker : stepsToCheck) {
            // List head
            if (head == null) {
                head = sdkVersionChecker;
            }
            // If previously added a step, link it to new step
            if (current != null) {
                current.setParent(sdkVersionChecker);
            }
            // Set new step as previous step
            current = sdkVersionChecker;
        }
        // If not null
        if (head != null) {
            head.checkSdkVersion(context);
        }
    }

    /**
     * Set the desired SDK mode ({@link #MODE_ON} or {@link #MODE_OFF})
     *
     * @param app     App's application context
     * @param sdkMode The desired SDK mode to set
     */
    public void setMode(Application app, @IntRange(from = 0L, to = 1L) int sdkMode) {
        // Compares with the stored mode, which is -1 before any save, so the first explicit set
        // always goes through.
        if (getSdkMode(app) == sdkMode) {
            VerveLog.logWarning("Trying to set the same mode, no changes made!");
            return;
        }
        //
        // --- Save mode ---
        //
        saveSdkMode(app.getApplicationContext(), sdkMode);

        if (sdkMode == MODE_OFF) {
            //
            // --- Switching off the SDK completely ---
            //
            updateLifecycleTracking(app, sdkMode);

            //
            // --- Unbind and tell service to stop ---
            //
            if (VerveSupportService.isRunning()) {
                // unbindService throws if this connection is not bound; that is ignored. The
                // binder is cleared by hand because an explicit unbind does not trigger
                // onServiceDisconnected.
                if (supportServiceConnection != null) {
                    try {
                        app.unbindService(supportServiceConnection);
                    } catch (Exception e) {
                        // Ignore
                    }
                    supportServiceConnection.clearBinder();
                    supportServiceConnection = null;
                }

                // Send stop command
                Context ctx = app.getApplicationContext();
                // Stopping is done by sending a start command carrying the "stop_service" action.
                Intent intent = new Intent(ctx, VerveSupportService.class);
                intent.setAction("stop_service");
                SupportServiceUtils.startSupportService(ctx, getClass().getCanonicalName(), intent);
            }
        } else if (!VerveSupportService.isRunning()) {
            //
            // --- Switching on the SDK completely ---
            //
            updateLifecycleTracking(app, sdkMode);

            bindSupportService(app);
        }
    }

    private void updateLifecycleTracking(Application application, @IntRange(from = 0L, to = 1L) int mode) {
        // Always unregisters first so at most one tracker is registered. Two trackers would
        // double-count activities and report each transition twice.
        unregisterLifecycleTracking(application);
        if (mode == MODE_ON) {
            lifecycleTracker = new ActivityLifecycleTracker();
            application.registerActivityLifecycleCallbacks(lifecycleTracker);
        }
    }

    private void unregisterLifecycleTracking(Application application) {
        // Remove if needed
        if (lifecycleTracker != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleTracker);
            lifecycleTracker = null;
        }
    }

    /**
     * @param context The application's context that used for the initialization of the Ad SDK.
     * @return true if the {@link #getSdkMode(Context) SDK mode} is set to {@link #MODE_ON}, otherwise returns false.
     */
    public static boolean isOn(Context context) {
        return getSdkMode(context.getApplicationContext()) == MODE_ON;
    }

    public static boolean isInitialized(Context context) {
        // Reads only the persisted mode. Once saved, it is true even in a later process run before
        // initialize() is called.
        return getSdkMode(context.getApplicationContext()) != -1;
    }

    /**
     * @param logLevel The requested logging level (2 to 6). Any log messages below this level are skipped.
     */
    public void setLogPrintLevel(@IntRange(from = 2L, to = 6L) int logLevel) {
        // The flag is static and never reset, so after one explicit level setDefaultLogPrintLevel
        // is ignored for the rest of the process.
        logLevelOverridden = true;
        VerveLog.setLogLevel(logLevel);
    }

    /**
     * @return the current level for logs
     */
    int getLogPrintLevel() {
        return VerveLog.getLogLevel();
    }

    /**
     * Set the default log level that will be used in the sdk, unless a level was set with {@link #setLogPrintLevel(int)}
     * @param logLevel The requested logging level (2 to 6). Any log messages below this level are skipped.
     */
    public void setDefaultLogPrintLevel(@IntRange(from = 2L, to = 6L) int logLevel) {
        if (!logLevelOverridden) {
            VerveLog.setLogLevel(logLevel);
        }
    }

    public static VerveAdSDK instance() {
        if (sharedInstance == null) {
            // Callers must go through initialize() first. Before that, or in a non-main process,
            // this throws.
            throw new IllegalStateException("VerveAdSDK - " + INTEGRATION_ERROR_TEXT);
        }
        return sharedInstance;
    }

    private static boolean isMainProcess(Context context) {
        ActivityManager.RunningAppProcessInfo myProcess = getCurrentProcessInfo(context.getApplicationContext());
        // If the current pid is not listed, the blank RunningAppProcessInfo has a null
        // processName. equals then returns false and the process is treated as not main.
        return context.getPackageName().equals(myProcess.processName);
    }

    private static ActivityManager.RunningAppProcessInfo getCurrentProcessInfo(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                if (processInfo.pid == android.os.Process.myPid()) {
                    return processInfo;
                }
            }
        }
        return new ActivityManager.RunningAppProcessInfo();
    }

    /**
     * Starts lifecycle tracking and the support service if the SDK mode is set to {@link #MODE_ON}
     */
    private void startSdkIfEnabled(Application application, @IntRange(from = 0L, to = 1L) int sdkMode) {
        // MODE_OFF starts neither tracking nor the service, but the instance still exists.
        if (sdkMode == MODE_ON) {
            updateLifecycleTracking(application, sdkMode);
            bindSupportService(application);
        }
    }

    private void bindSupportService(Context context) {
        // Start service
        SupportServiceUtils.startSupportService(context, getClass().getCanonicalName());
        // Bind service
        supportServiceConnection = new SupportServiceConnection();
        Intent intent = new Intent(context, VerveSupportService.class);
        // The extra depends on the Application class name: the two listed test applications bind
        // with "debugmode", all others with "VerveAdSDK".
        String debugMode = "debugmode";
        // Test applications bind in debug mode
        String[] taskClasses = new String[]{
                "com.garrotor.advert.adattribution.TestGeofenceApplication",
                "com.garrotor.advert.location.LocationTestApplication"
        };
        String contextName = context.getClass().getName();
        if (Arrays.asList(taskClasses).contains(contextName)) {
            intent.putExtra(debugMode, true);
        } else {
            intent.putExtra("VerveAdSDK", true);
        }
        context.bindService(intent, supportServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public static String sdkVersion() {
        return "3.5.2";
    }

    /**
     * Set the instance of {@link LocationPermissionDelegate} to be used by the library when checking for Location permission.
     * Call this if your app already has a subroutine for requesting Location permissions.
     */
    public void setLocationPermissionDelegate(LocationPermissionDelegate locationPermissionDelegate) {
        this.locationPermissionDelegate = locationPermissionDelegate;
    }

    /**
     * Notifies AdLib if it should or shouldn't request location permission while starting.
     * This only applies to Android API 23+. For older versions it always returns false.
     *
     * @return true if the SDK should request location permissions.
     */
    public boolean handleLocationPermission() {
        // Below API 23 always false. With no delegate set, the SDK requests the permission itself.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (locationPermissionDelegate == null || locationPermissionDelegate.shouldAdLibraryRequestLocationPermission());
    }

    /**
     * Set the instance of {@link StoragePermissionDelegate} to be used by the library when checking for storage permission.
     * Call this if your app already has a sub routine for requesting storage permissions.
     */
    public void setStoragePermissionDelegate(StoragePermissionDelegate storagePermissionDelegate) {
        this.storagePermissionDelegate = storagePermissionDelegate;
    }

    /**
     * Notifies AdLib if it should or shouldn't request external storage permission while starting.
     * This only applies to Android API 23+. For older versions it always returns false.
     *
     * @return true if the SDK should request external storage permission.
     */
    public boolean handleStoragePermission() {
        // Same rule as handleLocationPermission, for storage.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (storagePermissionDelegate == null || storagePermissionDelegate.shouldAdLibraryRequestStoragePermission());
    }

    /**
     * Updates the app's foreground / background state, notifying {@link #appStateListener} (if set) of any change.
     */
    private void updateBackgroundState(Activity currentActivity, boolean isBackground) {
        applyBackgroundState(currentActivity, isBackground, false);
    }

    /**
     * Changes the app foreground / background state
     *
     * @param isBackground       true for in background and false for in foreground
     * @param supressListener    true to supress notifying any {@link AppStateListener} of the state change
     */
    private void applyBackgroundState(Activity currentActivity, boolean isBackground, boolean supressListener) {
        // If state changed
        if (inBackground != isBackground) {
            // Save new state
            inBackground = isBackground;

            // Notify service if one is running
            if (supportServiceConnection != null) {
                AppStateBinder binder = supportServiceConnection.getBinder();
                if (binder != null) {
                    // Before the service connects the binder is null and this update is skipped.
                    // onServiceConnected pushes the current state instead.
                    binder.setAppInBackground(isBackground);
                }
            }

            // Notify listener if exists
            if (!supressListener) {
                notifyAppStateListener(currentActivity);
            }
        }
    }

    private void notifyAppStateListener(Activity currentActivity) {
        // The listener hears only foreground entries. Going to the background changes state
        // silently.
        if (!inBackground && appStateListener != null) {
            // The static flag stays set until a foreground entry happens on the launch activity.
            // So isLaunch is true at most once per process, and only for the launch activity.
            boolean isLaunch = firstStateNotifyPending && isLaunchActivity(currentActivity);
            appStateListener.onAppStateChanged(currentActivity, isLaunch);
            if (isLaunch) {
                firstStateNotifyPending = false;
            }
        }
    }

    /**
     * Returns the current session id of this VerveAdSDK.
     *
     * @return Current session id, or "0" if the support service is not bound.
     */
    public String getSessionId() {
        if (supportServiceConnection != null) {
            AppStateBinder binder = supportServiceConnection.getBinder();
            if (binder != null) {
                return binder.getSessionId();
            }
        }
        // "0" means no bound service yet, not a real session.
        return "0";
    }

    /**
     * Internal method to set the Partner keyword programmatically at runtime, passed on to the bound service via reflection.
     *
     * @param partnerKeywordIn Partner keyword value
     * @param signature        Signature passed along with the keyword
     * @param fromApp          true if the keyword was set by the app
     */
    private void setPartnerKeywordInternal(String partnerKeywordIn, String signature, boolean fromApp) {
        if (supportServiceConnection != null) {
            AppStateBinder binder = supportServiceConnection.getBinder();
            if (binder != null) {
                try {
                    // Called by name through reflection; a missing method or any invocation error
                    // is ignored and the keyword is not forwarded.
                    Method setVerveKeyword = binder.getClass()
                            .getDeclaredMethod("setPartnerKeywordInternal", String.class, String.class, boolean.class);
                    setVerveKeyword.setAccessible(true);
                    setVerveKeyword.invoke(binder, partnerKeywordIn, signature, fromApp);
                } catch (Exception e) {
                    // Ignore exception
                }
            }
        }
    }

    /**
     * Instruct the VerveAdSDK to use this endpoint upon creating the diagnostic config.
     * NOTE: This doesn't request the config to be downloaded immediately, it only sets the endpoint.
     *
     * @param endpointIn Endpoint to load the diagnostic config from.
     */
    private void setDiagnosticConfigEndpoint(String endpointIn) {
        // Stored first so onServiceConnected can replay it when the binder arrives later.
        diagnosticConfigEndpoint = endpointIn;
        // Also notify binder if available
        if (supportServiceConnection != null) {
            AppStateBinder binder = supportServiceConnection.getBinder();
            if (binder != null) {
                try {
                    Method confEndpoint = binder.getClass()
                            .getDeclaredMethod("setDiagnosticConfigEndpoint", String.class);
                    confEndpoint.setAccessible(true);
                    confEndpoint.invoke(binder, endpointIn);
                } catch (Exception e) {
                    // Ignore exception
                }
            }
        }
    }

    /**
     * Set a listener to receive notifications about the app state switching from background to foreground.
     * Can be set to null instead of a listener to remove any current one.
     *
     * @param listener Listener for app state changes
     */
    private void setAppStateListener(final AppStateListener listener) {
        this.appStateListener = listener;
    }

    /**
     * Adds a listener that will be notified when the app transitions to the background or foreground
     *
     * @param listener {@link AppBackgroundListener} to trigger
     * @param timeout  Delay to wait before the state change is applied for this listener.
     */
    private void addBackgroundStateListener(AppBackgroundListener listener, int timeout) {
        if (backgroundStateListeners == null) {
            backgroundStateListeners = new AppBackgroundNotifier();
        }
        // Gets the current background state so the new listener starts from the same state the SDK
        // is in.
        backgroundStateListeners.addListener(listener, timeout, inBackground);
    }

    /**
     * Removes an {@link AppBackgroundListener} from the listeners list.
     */
    private void removeBackgroundStateListener(AppBackgroundListener listener) {
        if (backgroundStateListeners != null) {
            backgroundStateListeners.removeListener(listener);
            // The notifier is dropped once empty and recreated on the next add.
            if (backgroundStateListeners.getListenerCount() == 0) {
                backgroundStateListeners = null;
            }
        }
    }

    /**
     * Indicates that a permission request operation has started or finished
     */
    private void setPermissionRequestInProgress(boolean inProgress) {
        permissionRequestInProgress = inProgress;
    }

    /**
     * @return SDK mode of the application as defined by preferences; -1 if not defined.
     */
    private static int getSdkMode(Context context) {
        // Returns -1 for an app that never saved a mode; that value is what isInitialized tests.
        return context.getSharedPreferences("VerveSupportSettings.SupportSettings", Context.MODE_PRIVATE).getInt(SDK_MODE_KEY, -1);
    }

    /**
     * Save the passed SDK mode in the app's shared preferences.
     */
    @SuppressLint("ApplySharedPref")
    private static void saveSdkMode(Context context, @IntRange(from = 0L, to = 1L) int sdkMode) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("VerveSupportSettings.SupportSettings", Context.MODE_PRIVATE).edit();
        prefs.putInt(SDK_MODE_KEY, sdkMode);
        // commit() writes synchronously, hence the lint suppression. The mode is on disk before
        // the SDK or service is started.
        prefs.commit();
    }

    /**
     * Shows the SDK's location permission dialog to the user to allow him to choose between accepting or declining location requests.
     *
     * @param context  Can be either the {@link android.app.Activity} that the dialog will pop up from or the application's global {@link Context}.
     * @param callback Needed in order to stop location updates in case the user chooses not to be serviced.
     */
    public void showLocationDialog(Context context, LocationDialogCallback callback) {
        // Does nothing when the SDK is off or the mode was never saved.
        if (isOn(context)) {
            LocationDialogHandler dialogHandler = new LocationDialogHandler();
            dialogHandler.showLocationDialog(context, callback);
        }
    }

    /**
     * @return true if the activity is the app's launch activity, or if that can't be determined
     */
    private boolean isLaunchActivity(Activity activity) {
        // Defaults to true, so any failure (for example no launch intent, giving a null
        // dereference) counts as the launch activity.
        boolean result = true;
        try {
            PackageManager pm = activity.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(activity.getPackageName());
            ComponentName currentComponent = activity.getComponentName();
            String currentName = currentComponent.getClassName();
            String launchName = launchIntent.getComponent().getClassName();
            result = currentName.equals(launchName);
        } catch (Exception ignored) {
            // Call it launch activity to continue with the flow
        }
        return result;
    }

    void registerAdView(AdView adView) {
        // Ignores duplicates so one view does not receive each lifecycle event twice.
        if (!adViews.contains(adView)) {
            boolean added = adViews.add(adView);
        }
    }

    void unregisterAdView(String activityName) {
        // The copy-on-write list iterates over a snapshot, so removing during the loop does not
        // throw.
        for (AdView adView : adViews) {
            if (activityName.equals(adView.getActivityName())) {
                boolean removed = adViews.remove(adView);
            }
        }
    }

    private void dispatchActivityStart(Activity activity) {
        dispatchToAdViews(activity, 0);
    }

    private void dispatchActivityResume(Activity activity) {
        dispatchToAdViews(activity, 1);
    }

    private void dispatchActivityStop(Activity activity) {
        dispatchToAdViews(activity, 2);
    }

    private void dispatchActivityPause(Activity activity) {
        dispatchToAdViews(activity, 3);
    }

    private void dispatchActivityDestroy(Activity activity) {
        dispatchToAdViews(activity, 4);
    }

    /**
     * @param lifeCycle 0 start, 1 resume, 2 stop, 3 pause, 4 destroy
     */
    private void dispatchToAdViews(Activity activity, @IntRange(from = 0L, to = 4L) int lifeCycle) {
        // If initialized, get the settings to check mode
        if (isInitialized(activity)) {
            for (AdView adView : adViews) {
                if (activity.getClass().getName().equals(adView.getActivityName())) {
                    switch (lifeCycle) {
                        case 0:
                            adView.onActivityStart();
                            break;
                        case 1:
                            adView.onActivityResume();
                            break;
                        case 2:
                            adView.onActivityStop();
                            break;
                        case 3:
                            adView.onActivityPause();
                            break;
                        case 4:
                            adView.destroy();
                            break;
                    }
                }
            }
        }
    }

    private void setCurrentActivity(Activity activity) {
        currentActivityName = activity != null ? activity.getClass().getName() : null;
    }

    private void setAdLoggingOverride(Context context, boolean enabled) {
        SupportServiceUtils.overrideAdLogging(context, enabled);
    }

    private boolean isAdLoggingEnabled(Context context) {
        return SupportServiceUtils.isAdLoggingEnabled(context);
    }

    /**
     *
     * @return the activity name that is currently running
     */
    @Nullable String getCurrentActivityName() {
        return currentActivityName;
    }

    /**
     * Set {@link VWUserDemographics demographics} for age, gender and location of the ad targeting user.
     * Everything is optional but recommended.
     * The demographics data will be attached to every ad request.
     *
     * @param context Application context
     * @param userDemographics Ignored if null or not valid.
     */
    public void setUserDemographics(@NonNull Context context, VWUserDemographics userDemographics) {
        // Only adult data is kept. Null or non-adult input leaves the earlier data in memory and
        // storage.
        if (userDemographics != null && userDemographics.getDemographics().isAdult()) {
            this.userDemographics = userDemographics.getDemographics();
            DemographicsStorage.save(context, userDemographics.getDemographics());
        }
    }

    /**
     * {@link UserDemographicsData demographics} for the ad targeting user.
     * Loads them from storage if not set yet.
     * For internal use only!
     *
     * @param context Application context
     * @return Returns null if no data provided.
     */
    @Nullable
    public UserDemographicsData getUserDemographicsInternal(Context context) {
        // Lazy load; if storage returns null the load is retried on every call.
        if (userDemographics == null) {
            userDemographics = DemographicsStorage.load(context);
        }
        return userDemographics;
    }

    private String getBaseUrl(Context context) {
        // The fallback URL applies until a "BaseUrl" value is stored.
        return context.getSharedPreferences("Configuration.AdView", Context.MODE_PRIVATE).getString("BaseUrl", "http://app.sdk.example/");
    }

    //
    // --- INTERFACES ---
    //

    public interface InitializationListener {

        void onInitialized(VerveAdSDK object);
    }

    //
    // --- CLASSES ---
    //

    private final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

        /**
         * Counts started minus stopped activities and never goes below 0.
         */
        private boolean inForeground;
        private int activityCount;
        private final VerveHandler repeatHandler = new VerveHandler() {
            @Override
            public void execute() {
                // If not waiting for a permission, not in foreground and no activities
                boolean isTimerValid = !permissionRequestInProgress && !inForeground && activityCount == 0;
                if (isTimerValid) {
                    updateBackgroundState(null, true);
                }
            }
        };

        @Override
        public void onActivityCreated(Activity activity, Bundle b) {
            // Do nothing
        }

        @Override
        public void onActivityStarted(Activity activity) {
            dispatchActivityStart(activity);
            inForeground = true;
            activityCount++;
            // Check due to permission check which starts an activity to call OS APIs (Pair with code in onActivityStopped)
            if (permissionRequestInProgress) {
                if (activity instanceof RequestPermissionActivity) {
                    // Store intent of activity
                    pendingIntent = activity.getIntent();
                } else if (pendingIntent != null) {
                    // Restore previous activity
                    activity.startActivity(pendingIntent);
                }
            } else {
                // Not waiting for permission result, consider this activity app as acceptable start
                repeatHandler.stopRepeat();
                setCurrentActivity(activity);
                updateBackgroundState(activity, false);
                // Notify any listener
                if (backgroundStateListeners != null) {
                    backgroundStateListeners.notifyForeground(activity);
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            setCurrentActivity(activity);
            dispatchActivityResume(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Cleared only when the pausing activity is the current one. A newer activity resumed
            // before this pause keeps its name. A null name never matches.
            if (activity != null && activity.getClass().getName().equalsIgnoreCase(currentActivityName)){
                currentActivityName = null;
            }
            dispatchActivityPause(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            dispatchActivityStop(activity);
            // This flag is single, so with overlapping activities the 3000 ms check also tests
            // activityCount.
            inForeground = false;
            if (activityCount > 0) {
                activityCount--;
            }
            // Check for permission changes (pair with code in onActivityStarted)
            if (!permissionRequestInProgress) {
                // If no more activities open, app might be in background
                if (activityCount == 0) {
                    // Wait few seconds to make sure we're in background and not another activity
                    scheduleBackgroundCheck();
                    // Notify any listener
                    if (backgroundStateListeners != null) {
                        backgroundStateListeners.notifyBackground();
                    }
                }
            }
        }

        private void scheduleBackgroundCheck() {
            repeatHandler.stopRepeat();
            repeatHandler.single(3000);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            // Do nothing
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Destroy is dispatched first, then the activity's views are dropped from the list.
            dispatchActivityDestroy(activity);
            unregisterAdView(activity.getClass().getName());
            // Additional check, since there's not necessarily a call to onPaused or onStopped before an activity is destroyed
            // If no more activities open, app might be in background
            if (activityCount == 0) {
                // Wait few seconds to make sure we're in background and not another activity
                scheduleBackgroundCheck();
                // Notify any listener
                if (backgroundStateListeners != null) {
                    backgroundStateListeners.notifyBackground();
                }
            }
        }
    }

    private class SupportServiceConnection implements ServiceConnection {

        private AppStateBinder binder;

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            if (binder instanceof AppStateBinder) {
                this.binder = (AppStateBinder) binder;
                // Pushes the state tracked before the bind, since changes made while unbound never
                // reached the service.
                this.binder.setAppInBackground(inBackground);
                // Check diagnostic endpoint
                if (!TextUtils.isEmpty(diagnosticConfigEndpoint)) {
                    setDiagnosticConfigEndpoint(diagnosticConfigEndpoint);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            binder = null;
        }

        public void clearBinder() {
            binder = null;
        }

        public AppStateBinder getBinder() {
            return binder;
        }
    }
}
