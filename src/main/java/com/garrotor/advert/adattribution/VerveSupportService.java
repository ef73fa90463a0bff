/*
 * Keeps the ad attribution features of the SDK running in a sticky Android service. On creation it
 * restores connection settings, reads the advertising id info and builds the location reporter,
 * payload manager, geofence monitor, swirl manager and proximity manager, then fetches remote
 * configuration. Commands arrive through onStartCommand and are acted on only when their "sign"
 * extra is in the trusted sender list, each action being routed to one of those managers. The
 * fetched configuration is cached in a field, written to several shared preference files and a
 * system property, and refetched on an alarm whose interval comes from the configuration. Calls to
 * setAppInBackground switch session ids, a half-hour refresh timer and location permission
 * requests, while receivers for location provider and Bluetooth changes react after a two-second
 * debounce.
 */
package com.garrotor.advert.adattribution;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.elnotec.sdk.IBeaconScanListener;
import com.elnotec.sdk.ELNOTECEngine;
import com.garrotor.advert.AdView;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.VerveHandler;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.config.ConfigResult;
import com.garrotor.advert.config.ConfigurationRequest;
import com.garrotor.advert.config.FeatureConfig;
import com.garrotor.advert.config.ProximityConfig;
import com.garrotor.advert.config.RemoteConfig;
import com.garrotor.advert.config.SwirlConfig;
import com.garrotor.advert.config.ViewabilityConfig;
import com.garrotor.advert.internal.AdRequestDecorator;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.WakeLockManager;
import com.garrotor.advert.location.LocationProxy;
import com.garrotor.advert.payload.AdvertisingIdInfo;
import com.garrotor.advert.payload.PayloadManager;
import com.garrotor.advert.permissions.AndroidPermission;
import com.garrotor.advert.permissions.PermissionHelper;

import java.util.ArrayList;

/**
 * onStartCommand returns START_STICKY, so the system may restart the service with a null intent;
 * handleCommand turns that into a signed start action.
 */
public final class VerveSupportService extends Service
{
    /**
     * handleCommand compares each incoming action against these strings; any action it does not
     * match, including start_support_service and the geofence actions, is forwarded to the
     * geofence monitor.
     */
    public static final String ACTION_START_SUPPORT_SERVICE = "start_support_service";
    /**
     * This and the deliver, swirl, request configuration and geofence request action strings also
     * serve as keys in the "Configuration.Wake" preferences written by saveWakeConfig.
     */
    public static final String ACTION_START_LOCATION_REQUEST = "start_location_request";
    public static final String ACTION_START_COLLECT = "start_collect";
    public static final String ACTION_START_DELIVER = "start_deliver";
    public static final String ACTION_STOP_SERVICE = "stop_service";
    public static final String ACTION_REINIT_ADV_ATTRIBUTION = "reinit_adv_attribution";
    public static final String ACTION_REQUEST_CONFIGURATION = "request_configuration";
    public static final String ACTION_GEOFENCE_REQUEST = "geofence_request";
    public static final String ACTION_GEOFENCE_DISPATCH_EVENTS_REQUEST = "geofence_dispatch_events_request";
    public static final String ACTION_GEOFENCE_SORT_REQUEST = "geofence_sort_request";
    public static final String ACTION_GEOFENCE_QUERY_REQUEST = "geofence_query_request";
    public static final String ACTION_START_SWIRL = "start_swirl";
    /**
     * Intent extra read for start_collect commands and passed to the payload manager as the
     * provider value name.
     */
    public static final String COLLECT_NAME = "collect_name";
    public static final String PARTNER_KEYWORD = "verve_sdk_partner_keyword";
    /**
     * Used both as the key of the packed connection flags in "Configuration.Connection" and as the
     * name of the system property that restoreConnectionSetting publishes.
     */
    public static final String PROXY = "Connection_Pr";
    /**
     * Of these three codes, the permission receiver only reacts to the device utils one,
     * refreshing device info when it is granted.
     */
    public static final int REQUEST_STORAGE_PERMISSIONS_DEVICEUTILS_CODE = 60001;
    public static final int REQUEST_STORAGE_PERMISSIONS_MRAID_CODE = 60002;
    public static final int REQUEST_STORAGE_PERMISSIONS_SHARE_CODE = 60003;
    private LocationProxy locationReporter;
    private PayloadManager sessionTracker;
    private GeofenceMonitor attributionManager;
    private SwirlManager swirlManager;
    private ElnotecManager elnotecManager;
    /**
     * Starts true and is overwritten only by setAppInBackground; it enables the location reporter
     * and payload delivery and decides whether a deliver command runs now or is deferred.
     */
    private boolean appInForeground = true;
    private boolean locationEnabled;
    private String partnerKeyword;
    /**
     * "0" marks no active session; startSession replaces it with a seconds timestamp and
     * endSession restores "0".
     */
    private String sessionId = "0";
    /**
     * Set when a deliver command arrives while appInForeground is false; flushPendingCollect
     * clears it once the delayed delivery actually runs.
     */
    private boolean collectPending;
    private boolean bluetoothEnabled;

    /**
     * Static, so it reflects the current instance only; onCreate and onDestroy reset it, and only
     * a start_support_service command sets it, so other actions are dropped until that command
     * arrives.
     */
    private static boolean running = false;

    /**
     * Canonical class names accepted as the "sign" extra of commands; overridePartnerKeyword can
     * append further names when debug is enabled.
     */
    private final ArrayList<String> trustedSenders = new ArrayList<>();

    private PendingIntent configAlarmIntent;
    private VerveHandler bluetoothHandler;
    private VerveHandler locationProvidersHandler;
    private BroadcastReceiver permissionReceiver;
    private ConfigurationRequest configRequest;
    private DelayedRefreshHandler refreshHandler;
    /**
     * Passed to each new ConfigurationRequest; null when the "Admin" preferences hold no endpoint.
     */
    private String diagnosticsEndpoint;
    /**
     * Set by a debug bind or overridePartnerKeyword; together with attributionActive it makes
     * geofence setup read local settings instead of the remote configuration.
     */
    private boolean debugEnabled;
    /**
     * Cached configuration; read through getConfiguration, which loads it lazily, and replaced by
     * applyConfiguration.
     */
    private RemoteConfig configuration;
    /**
     * Time the last location permission answer arrived; starts at 0 so the first request passes
     * the one-second cool down.
     */
    private long lastPermissionRequestTime;
    private boolean locationPermissionGranted;
    private boolean permissionRequestPending;
    /**
     * Despite its name it guards refreshLocationState so only one advertising id fetch from that
     * path runs at a time.
     */
    private boolean configFetchInProgress;
    /**
     * Set only by a debug bind; while true, fetchConfiguration makes no network request.
     */
    private boolean debugMode;
    /**
     * String form of the last advertising id info handled, used to detect whether a new fetch
     * changed anything.
     */
    private String lastLocationString;
    /**
     * True after reinitAttribution ran with no stored configuration; cleared when a configuration
     * fetch succeeds or a stored one exists.
     */
    private boolean attributionActive;
    private BluetoothStateReceiver bluetoothReceiver;
    private ProvidersChangedReceiver providersReceiver;

    /**
     * Returns true if Service instance is running
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * Both limits use -1 for unset; the config limit is refreshed from every applied
     * configuration, the preference limit once in initialize.
     */
    private static int configAccuracyLimit = -1;
    private static int prefAccuracyLimit = -1;

    /**
     * Returns the accuracy limit to use with the location provider
     */
    public static int getLocationAccuracyLimit() {
        // The config limit wins whenever it is at least 0: config 50 and pref 100 give 50, config
        // -1 and pref 100 give 100, and both -1 give -1.
        int accuracyLimit = -1;
        if (configAccuracyLimit >= 0 || prefAccuracyLimit >= 0)
        {
            if (configAccuracyLimit > -1)
            {
                accuracyLimit = configAccuracyLimit;
            }
            else if (prefAccuracyLimit > -1)
            {
                accuracyLimit = prefAccuracyLimit;
            }
        }
        return accuracyLimit;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A "VerveAdSDK" extra yields the app state binder; otherwise a "debugmode" extra turns on
        // both debug flags and yields the debug binder; with neither, null is returned and the
        // bind is refused.
        IBinder binder = null;

        if (intent.getBooleanExtra("VerveAdSDK", false)) {
            binder = new AppStateBinder(this);
        } else if (intent.getBooleanExtra("debugmode", false)) {
            debugEnabled = true;
            debugMode = true;
            binder = new VerveSupportServiceBinder(this);
        }

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stays false until handleCommand sees a start_support_service action from a trusted
        // sender.
        running = false;

        // Only commands whose "sign" extra equals one of these class names are handled.
        trustedSenders.add(AlarmScheduler.class.getCanonicalName());
        trustedSenders.add(VerveSupportReceiver.class.getCanonicalName());
        trustedSenders.add(AdView.class.getCanonicalName());
        trustedSenders.add(VerveAdSDK.class.getCanonicalName());
        trustedSenders.add(WakeLockManager.class.getCanonicalName());

        // Initial snapshots that the provider and Bluetooth receivers later compare against to
        // detect real changes.
        locationPermissionGranted = AdUtils.isLocationServiceEnabled(this);
        bluetoothEnabled = BluetoothSupport.isBluetoothEnabled();

        // instance() is used as a probe; if it or initialize throws and isInitialized reports
        // true, the SDK is initialized again and initialize runs from its callback instead.
        try {
            VerveAdSDK.instance();
            initialize();
        } catch (Exception ex) {
            if (VerveAdSDK.isInitialized(this)) {
                Log.d("VerveAdSDK", "VerveSupportService - performing auto initialization...");
                VerveAdSDK.initialize(getApplication(), SupportServiceUtils.getPartnerKeyword(this),
                        VerveAdSDK.isOn(this) ? VerveAdSDK.MODE_ON : VerveAdSDK.MODE_OFF, new VerveAdSDK.InitializationListener() {
                    @Override
                    public void onInitialized(VerveAdSDK instance) {
                        initialize();
                    }
                });
            }
        }
    }

    /**
     * Does nothing but stop the service when the SDK is off. Otherwise the connection property is
     * restored first, then the permission receiver, endpoint, preference accuracy limit and
     * keyword are set up before the asynchronous advertising id fetch, whose callback builds the
     * managers via onLocationUpdate before the first configuration fetch, so applyConfigResponse
     * finds them in place.
     */
    private void initialize() {
        if (VerveAdSDK.isOn(this)) {
            if (SupportServiceUtils.isPlayServicesUpdateRequired(this)) {
                // Toasts need a looper thread; posting to the main looper covers the case where
                // initialize runs from the SDK initialization callback.
                new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VerveSupportService.this, "Please update your google play services!", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            restoreConnectionSetting();
            registerPermissionReceiver();

            diagnosticsEndpoint = getDiagnosticsConfigEndpoint();
            prefAccuracyLimit = AdUtils.getInt(this, "verve_sdk_location_accuracy_limit", -1);
            partnerKeyword = SupportServiceUtils.getPartnerKeyword(this);

            AdvertisingIdHelper infoHelper = new AdvertisingIdHelper();
            infoHelper.fetchAdvertisingId(this, this, new AdvertisingIdHelper.AdvertisingIdCallback() {
                @Override
                public void onFetched(AdvertisingIdInfo info) {
                    // Seeding the last string means onLocationStateChanged later reacts only to
                    // info that differs from this first fetch.
                    lastLocationString = info.toString();
                    onLocationUpdate(info);
                    refreshConfiguration();
                }
            });
        } else {
            stopSelf();
        }
    }

    private boolean hasLocationPermission() {
        // Both the location service state tracked in the field and the runtime permission must
        // hold.
        return locationPermissionGranted && PermissionHelper.hasLocationPermission(this);
    }

    private void registerPermissionReceiver() {
        // Runtime permission results exist only from API 23; the null check keeps a second
        // initialize from registering a duplicate receiver.
        if (Build.VERSION.SDK_INT >= 23 && permissionReceiver == null) {
            permissionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int requestCode = intent.getIntExtra("RequestPermissionActivity.BroadCast.RequestCode", 0);
                    boolean granted = intent.getBooleanExtra("RequestPermissionActivity.BroadCast.Result", false);

                    // 60000 is the request code setAppInBackground passes when asking for location
                    // permission.
                    boolean isLocationRequest = requestCode == 60000;
                    if (isLocationRequest) {
                        // Location service state is re-read before updateAttribution so
                        // hasLocationPermission reflects the new answer.
                        locationPermissionGranted = AdUtils.isLocationServiceEnabled(context);
                        AdvertisingIdInfo advertisingIdInfo = AdvertisingIdHelper.readStoredInfo(context);
                        updateAttribution(advertisingIdInfo, hasLocationPermission());
                        if (granted) {
                            RemoteConfig config = getConfiguration(context);
                            // On a grant the location reporter gets the current settings, and the
                            // proximity engine is activated or started only when fine location is
                            // actually held.
                            if (locationReporter != null) {
                                locationReporter.setConfig(config.getLocationConfig(), config.getBatteryConfig().getMinBatteryLevel());
                            }
                            if (elnotecManager != null && PermissionHelper.hasFineLocationPermission(context)) {
                                if (ELNOTECEngine.isELNOTECEngineRunning()) {
                                    elnotecManager.activateLocation(getIBeaconListener());
                                } else {
                                    startElnotec(config.getProximityConfig(), advertisingIdInfo);
                                }
                            }
                        }
                        // Stamped and cleared whatever the answer, so setAppInBackground may ask
                        // again once the one-second cool down after this answer has passed.
                        lastPermissionRequestTime = System.currentTimeMillis();
                        permissionRequestPending = false;
                    } else {
                        boolean isStorageRequest = requestCode == REQUEST_STORAGE_PERMISSIONS_DEVICEUTILS_CODE;
                        if (isStorageRequest && granted) {
                            new AdRequestDecorator().updateDeviceInfo(context, context.getSharedPreferences("verveapi", 0), true);
                        }
                    }
                }
            };
            // Registered with LocalBroadcastManager, so only in-process broadcasts with this
            // action reach it; unregisterPermissionReceiver removes it in onDestroy.
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(permissionReceiver,
                    new IntentFilter("RequestPermissionActivity.Broadcast"));
        }
    }

    private RemoteConfig getConfiguration(Context context) {
        // The first call loads the stored configuration, or a new one when none is usable, and
        // persists its derived settings; later calls return the cached instance until
        // applyConfiguration replaces it.
        if (configuration == null) {
            configuration = loadConfiguration(context);
            saveConfiguration(configuration);
        }
        return configuration;
    }

    private void applyConfiguration(@NonNull RemoteConfig configuration) {
        // Replaces the cache and persists derived settings so preference readers and the system
        // property match the new configuration.
        this.configuration = configuration;
        saveConfiguration(configuration);
    }

    /**
     * The connection flags must be written before restoreConnectionSetting reads them back,
     * otherwise the system property would still hold the previous value.
     */
    private void saveConfiguration(@NonNull RemoteConfig configuration) {
        saveViewabilityConfig(configuration);
        saveWakeConfig(configuration);
        saveConnectionConfig(configuration);
        restoreConnectionSetting();
        saveReportConfig(configuration);
        saveAdViewConfig(configuration);
    }

    /**
     * commit is synchronous, which is why the lint warning is suppressed: the values are written
     * when the method returns.
     */
    @SuppressLint("ApplySharedPref")
    private void saveViewabilityConfig(@NonNull RemoteConfig configuration) {
        ViewabilityConfig viewabilityData = configuration.getViewabilityConfig();
        SharedPreferences prefs = getSharedPreferences("Configuration.Viewability", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Viewability.Moat", viewabilityData.isMoatEnabled());
        editor.putBoolean("Viewability.IAS", viewabilityData.isIasEnabled());
        editor.commit();
    }

    @SuppressLint("ApplySharedPref")
    private void saveWakeConfig(@NonNull RemoteConfig configuration) {
        SharedPreferences prefs = getSharedPreferences("Configuration.Wake", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // One boolean per feature, keyed either by a feature name or by the action string that
        // feature's alarms use.
        editor.putBoolean("settings", configuration.getSettingsConfig().isWakeEnabled());
        editor.putBoolean("device", configuration.getDeviceConfig().isWakeEnabled());
        editor.putBoolean("demographics", configuration.getDemographicsConfig().isWakeEnabled());
        editor.putBoolean("battery", configuration.getBatteryConfig().isWakeEnabled());
        editor.putBoolean("processes", configuration.getProcessesConfig().isWakeEnabled());
        editor.putBoolean("heading", configuration.getHeadingConfig().isWakeEnabled());
        editor.putBoolean(ACTION_START_LOCATION_REQUEST, configuration.getLocationConfig().isWakeEnabled());
        editor.putBoolean(ACTION_START_DELIVER, configuration.getDeliverConfig().isWakeEnabled());
        editor.putBoolean(ACTION_START_SWIRL, configuration.getSwirlConfig().isWakeEnabled());
        editor.putBoolean(ACTION_REQUEST_CONFIGURATION, configuration.getRequestConfig().isWakeEnabled());
        editor.putBoolean(ACTION_GEOFENCE_REQUEST, configuration.getGeofenceConfig().isWakeEnabled());
        editor.commit();
    }

    @SuppressLint("ApplySharedPref")
    private void saveConnectionConfig(@NonNull RemoteConfig configuration) {
        SharedPreferences prefs = getSharedPreferences("Configuration.Connection", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The flags are stored as a single int and later published as a system property by
        // restoreConnectionSetting.
        editor.putInt(PROXY, computeConnectionFlags(configuration));
        editor.commit();
    }

    // Packs the connection options into the bit flags stored as the connection property
    private int computeConnectionFlags(@NonNull RemoteConfig configuration) {
        int flags = 0;
        FeatureConfig config = configuration.getConnectionConfig();
        if (config.useTls11())
        {
            // Plain assignment gives the same result as OR here because flags is still 0 at this
            // point.
            flags = 4;
        }
        if (config.useTls12()) {
            flags |= 8;
        }
        if (config.usePort443()) {
            flags |= 2;
        }
        if (config.isDirectEnforced()) {
            flags |= 64;
        }
        if (config.controlConnectAttempts()) {
            flags |= 16;
        }
        if (config.controlRetries()) {
            flags |= 128;
        }
        if (config.isSecureConnectionEnforced()) {
            flags |= 1;
        }
        if (config.isProxyUntrusted()) {
            flags |= 32;
        }
        if (config.useTlsFallback()) {
            flags |= 256;
        }
        if (config.useDnsFailover()) {
            flags |= 512;
        }

        // Inverted check: the bit is set when the disable option is false.
        if (!configuration.getDeliverConfig().isWakeOnTlsErrorDisabled()) {
            flags |= 1024;
        }
        return flags;
    }

    @SuppressLint("ApplySharedPref")
    private void saveReportConfig(@NonNull RemoteConfig configuration) {
        SharedPreferences prefs = getSharedPreferences("Configuration.Report", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("JSException", configuration.getReportConfig().isJsExceptionEnabled());
        editor.putString("JSReportUrl", configuration.getReportConfig().getJsExceptionUrl());
        editor.commit();
    }

    @SuppressLint("ApplySharedPref")
    private void saveAdViewConfig(@NonNull RemoteConfig configuration) {
        SharedPreferences prefs = getSharedPreferences("Configuration.AdView", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("BaseUrl", configuration.getAdViewConfig().getBaseUrl());
        editor.commit();
    }

    private void restoreConnectionSetting() {
        // When no flags were ever stored, the default 988 is published instead.
        SharedPreferences prefs = getSharedPreferences("Configuration.Connection", MODE_PRIVATE);
        int proxy = prefs.getInt(PROXY, 988);
        setConnectionProperty(proxy);
    }

    /**
     * The value is written as a decimal string; any exception, such as a SecurityException from
     * System.setProperty, is swallowed so persisting a configuration does not fail.
     */
    private void setConnectionProperty(int prop) {
        try {
            System.setProperty(PROXY, String.valueOf(prop));
        } catch (Exception ignore) {
        }
    }

    private void unregisterPermissionReceiver() {
        // Mirrors the API 23 guard used at registration, so nothing is unregistered that was never
        // registered.
        if (Build.VERSION.SDK_INT >= 23) {
            if (permissionReceiver != null) {
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                        permissionReceiver);
                permissionReceiver = null;
            }
        }
    }

    /**
     * Builds the managers from the cached configuration: a geofence monitor only when limit ad
     * tracking is off and location permission is held, a location reporter every time, a payload
     * manager fed by that reporter, and a swirl manager where supported. Afterwards the proximity
     * engine starts, attribution is re-evaluated and the provider and Bluetooth receivers are
     * registered.
     */
    private void onLocationUpdate(AdvertisingIdInfo advertisingIdInfo) {
        boolean latEnabled = advertisingIdInfo.latEnabled;
        Context context = getApplicationContext();

        RemoteConfig config = getConfiguration(this);
        // Stored statically so getLocationAccuracyLimit can serve it without a service reference.
        configAccuracyLimit = config.getLocationConfig().getAccuracyLimit();

        if (!latEnabled && hasLocationPermission()) {
            attributionManager = new GeofenceMonitor(context,
                    config.getGeofenceConfig().getGeofenceEnabled(),
                    config.getGeofenceConfig().getIbeaconEnabled(),
                    config.getGeofenceConfig());
        }
        locationReporter = new LocationProxy(getApplicationContext(), config.getLocationConfig(), config.getBatteryConfig().getMinBatteryLevel());
        // The reporter starts enabled or disabled to match the current appInForeground value.
        locationReporter.setEnabled(appInForeground);

        if (attributionManager != null) {
            // Request id 0 carries no wake lock from an incoming command.
            attributionManager.handleAction(ACTION_START_SUPPORT_SERVICE, 0);
        }

        sessionTracker = new PayloadManager(context, advertisingIdInfo, config, appInForeground);
        // Carries over the session id already set, which is "0" unless a session was started
        // earlier.
        sessionTracker.setSessionId(sessionId);
        // Registering the payload manager as a listener lets location results reach the payloads
        // it builds.
        locationReporter.addListener(sessionTracker);

        if (SwirlManager.isSupported(this)) {
            swirlManager = new SwirlManager(this, advertisingIdInfo, partnerKeyword);
        }

        startElnotec(config.getProximityConfig(), advertisingIdInfo);

        // force is true so updateAttribution runs even when the field already equals the new
        // latEnabled value.
        updateLocationEnabled(advertisingIdInfo, true);

        registerProvidersReceiver();
        registerBluetoothReceiver();
    }

    private void registerProvidersReceiver() {
        // Notified on location provider changes; the receiver debounces them before updating
        // attribution.
        providersReceiver = new ProvidersChangedReceiver();
        registerReceiver(providersReceiver,
                new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    private void unregisterProvidersReceiver() {
        if (providersReceiver != null) {
            unregisterReceiver(providersReceiver);
            providersReceiver = null;
        }
    }

    private void registerBluetoothReceiver() {
        // Registered only where swirl is supported, since its handler acts on the swirl manager
        // alone.
        if (SwirlManager.isSupported(getApplicationContext())) {
            bluetoothReceiver = new BluetoothStateReceiver();
            registerReceiver(bluetoothReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    private void unregisterBluetoothReceiver() {
        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
    }

    private void refreshConfiguration() {
        // Request id 0 marks a fetch that was not started by an alarm command.
        fetchConfiguration(0);
    }

    private void fetchConfiguration(final int requestId) {
        // In debug mode no request is made; releasing the wake lock for this id keeps an
        // alarm-started command from holding it.
        if (debugMode) {
            WakeLockManager.getInstance().releaseWakeLock(requestId);
        } else {
            // Cancelling any in-flight request ensures only one response listener runs; the field
            // is cleared before the response is handled.
            cancelConfigRequest();

            configRequest = new ConfigurationRequest(partnerKeyword, diagnosticsEndpoint);
            configRequest.fetch(getApplicationContext(), new ConfigurationRequest.ResponseListener() {
                @Override
                public void onConfigReceived(ConfigResult result) {
                    configRequest = null;
                    onConfigResponse(result, requestId);
                }
            }, requestId);
        }
    }

    private void cancelConfigRequest() {
        if (configRequest != null) {
            configRequest.reset();
            configRequest = null;
        }
    }

    /**
     * The interval starts from the cached configuration. Status 0 applies the new configuration
     * and uses its interval; status 1 returns without scheduling, ending the alarm chain until
     * another fetch; any other status reschedules with the cached interval.
     */
    private void onConfigResponse(ConfigResult result, int requestId) {
        long interval = getConfiguration(this).getRequestConfig().getInterval();
        switch (result.getStatusCode()) {
            case 0:
                // A fetched configuration takes precedence over the local debug settings that
                // attributionActive enables in updateAttribution.
                attributionActive = false;
                RemoteConfig config = result.getConfig();
                // Cached and persisted before applyConfigResponse so getConfiguration calls made
                // while the managers update see the new values.
                applyConfiguration(config);
                interval = config.getRequestConfig().getInterval();
                applyConfigResponse(config, requestId);
                break;
            case -1:
                if (result.getResultCode() > 0) {
                }
                break;
            case 1:
                return;
        }

        scheduleConfigRequest(interval);
    }

    /**
     * Pushes a new configuration into the running managers: log level only when at least 2,
     * payload and location settings, then the geofence monitor according to freshly read stored id
     * info and permission, and finally proximity and swirl.
     */
    void applyConfigResponse(@NonNull final RemoteConfig config, int requestId) {
        if (config.getLogConfig() != null) {
            int logLevel = config.getLogConfig().getLevel();
            if(logLevel >= 2){
                try {
                    VerveAdSDK.instance().setDefaultLogPrintLevel(logLevel);
                } catch (Exception ex) {
                    VerveLog.logWarning("Cannot set log level: AdSdk is not initialized! ");
                }
            }
        }

        if (sessionTracker != null) {
            sessionTracker.updateConfig(config);
        }

        configAccuracyLimit = config.getLocationConfig().getAccuracyLimit();
        if (locationReporter != null) {
            locationReporter.setConfig(config.getLocationConfig(), config.getBatteryConfig().getMinBatteryLevel());
        }

        AdvertisingIdInfo advertisingIdInfo = AdvertisingIdHelper.readStoredInfo(getApplicationContext());
        boolean latEnabled = advertisingIdInfo.latEnabled;
        boolean hasLocationPermission = hasLocationPermission();

        // Three outcomes: an existing monitor is reconfigured when allowed or shut down and
        // dropped when not, and a missing one is created and started only when allowed.
        if (this.attributionManager != null) {
            if (!latEnabled && hasLocationPermission) {
                this.attributionManager.applyConfig(config.getGeofenceConfig(), requestId);
            } else {
                this.attributionManager.shutdown(true);
                this.attributionManager = null;
            }
        } else if (!latEnabled && hasLocationPermission) {
            this.attributionManager = new GeofenceMonitor(
                    getApplicationContext(),
                    config.getGeofenceConfig().getGeofenceEnabled(),
                    config.getGeofenceConfig().getIbeaconEnabled(),
                    config.getGeofenceConfig());

            this.attributionManager.handleAction(ACTION_START_SUPPORT_SERVICE, 0);
        }

        updateElnotec(config.getProximityConfig(), advertisingIdInfo);
        updateSwirl(config.getSwirlConfig(), advertisingIdInfo, hasLocationPermission);
    }

    /**
     * Needs a swirl manager and a non-empty keyword; with location permission the full update
     * runs, otherwise only the ad-related swirl start.
     */
    private void updateSwirl(final SwirlConfig swirlConfig,
                             final AdvertisingIdInfo advertisingIdInfo, final boolean hasLocationPermission) {
        if (swirlManager != null && !TextUtils.isEmpty(partnerKeyword)) {
            if (hasLocationPermission) {
                swirlManager.updateSwirl(getApplication(), swirlConfig, advertisingIdInfo, partnerKeyword);
            } else {
                swirlManager.startSwirlForAd(getApplication(), swirlConfig);
            }
        }
    }

    /**
     * Creates a new proximity manager each time proximity is enabled and a keyword exists; the
     * scan listener is the geofence monitor's beacon scanner, or null when there is no monitor.
     */
    private void startElnotec(ProximityConfig config, AdvertisingIdInfo info) {
        IBeaconScanListener scanListener = getIBeaconListener();
        if (config.getProximity() && !TextUtils.isEmpty(partnerKeyword)) {
            elnotecManager = new ElnotecManager(this.getApplicationContext());
            elnotecManager.startEngine(getApplication(), partnerKeyword, info, config,
                    scanListener);
        }
    }

    /**
     * Reconfigures a running engine, starts one when it is not running, and releases the manager
     * when proximity is disabled or the keyword is empty.
     */
    private void updateElnotec(ProximityConfig config, AdvertisingIdInfo info) {
        if (config.getProximity() && !TextUtils.isEmpty(partnerKeyword)) {
            if (elnotecManager != null && ELNOTECEngine.isELNOTECEngineRunning()) {
                elnotecManager.reconfigure(getApplication(), partnerKeyword, info, config,
                        getIBeaconListener());
            } else {
                startElnotec(config, info);
            }
        } else if (elnotecManager != null) {
            elnotecManager.release();
            elnotecManager = null;
        }
    }

    /**
     * Acts only when the string form of the id info changed: the payload manager gets the new
     * info, the locationEnabled field is re-evaluated without forcing, and the proximity manager
     * is reconfigured.
     */
    private void onLocationStateChanged(AdvertisingIdInfo advertisingIdInfo) {
        String locationString = advertisingIdInfo.toString();
        if (!locationString.equals(lastLocationString)) {
            lastLocationString = locationString;

            if (sessionTracker != null) {
                sessionTracker.setConfig(advertisingIdInfo);
            }

            updateLocationEnabled(advertisingIdInfo, false);

            if (elnotecManager != null) {
                elnotecManager.reconfigure(getApplication(), partnerKeyword, advertisingIdInfo,
                        getConfiguration(this).getProximityConfig(), getIBeaconListener());
            }
        }
    }

    private void updateLocationEnabled(final AdvertisingIdInfo advertisingIdInfo, boolean force) {
        // null info counts as limit ad tracking off. Example: field false and info latEnabled true
        // sets the field to true, and updateAttribution then shuts down any geofence monitor.
        boolean locationEnabled = advertisingIdInfo != null && advertisingIdInfo.latEnabled;
        if (force || this.locationEnabled != locationEnabled) {
            this.locationEnabled = locationEnabled;
            updateAttribution(advertisingIdInfo, hasLocationPermission());
        }
    }

    /**
     * Uses the locationEnabled field rather than the info argument. A missing monitor is created
     * from local debug settings when debugEnabled and attributionActive are both true, otherwise
     * from the configuration; an existing monitor is left as it is. When tracking is limited or
     * permission is missing the monitor is shut down.
     */
    private void updateAttribution(final AdvertisingIdInfo advertisingIdInfo, final boolean hasLocationPermission) {
        Context context = getApplicationContext();
        RemoteConfig config = getConfiguration(this);

        if (!locationEnabled && hasLocationPermission) {
            boolean initGeofence;
            boolean initBeacon;

            boolean verbose = debugEnabled && attributionActive;

            if (attributionManager == null) {
                if (verbose) {
                    initGeofence = AdvAttributionSettings.isGeofenceEnabled(context);
                    initBeacon = AdvAttributionSettings.isIBeaconEnabled(context);
                } else {
                    initGeofence = config.getGeofenceConfig().getGeofenceEnabled();
                    initBeacon = config.getGeofenceConfig().getIbeaconEnabled();
                }
                attributionManager = new GeofenceMonitor(context, initGeofence, initBeacon, config.getGeofenceConfig());
                attributionManager.handleAction(ACTION_START_SUPPORT_SERVICE, 0);
            }
        } else {
            if (this.attributionManager != null) {
                this.attributionManager.shutdown(true);
                this.attributionManager = null;
            }
        }

        RemoteConfig localConfig = getConfiguration(this);
        updateSwirl(localConfig.getSwirlConfig(), advertisingIdInfo, hasLocationPermission);
    }

    private void handleCommand(Intent intent) {
        // A null intent comes from a sticky restart and is treated as a start command signed by
        // the support receiver.
        if (intent == null) {
            intent = new Intent(ACTION_START_SUPPORT_SERVICE);
            intent.putExtra("sign", VerveSupportReceiver.class.getCanonicalName());
        }

        final String action = intent.getAction();
        final String sign = intent.getStringExtra("sign");

        // Commands without a trusted sign are ignored entirely, including stop commands.
        if (trustedSenders.contains(sign)) {
            if (!ACTION_STOP_SERVICE.equals(action) && VerveAdSDK.isOn(this)) {
                // A deliver command arriving before any start command leaves running false and is
                // dropped.
                if (!running && ACTION_START_SUPPORT_SERVICE.equals(action)) {
                    running = true;
                }
                if (running) {
                    // The wake lock id is passed to whichever handler runs, so that handler can
                    // release it when done.
                    final int requestId = WakeLockManager.getInstance().getWakeLockId(intent);

                    if (ACTION_REINIT_ADV_ATTRIBUTION.equals(action)) {
                        reinitAttribution();
                    } else if (ACTION_START_COLLECT.equals(action) || ACTION_START_DELIVER.equals(action)) {
                        // Collect and deliver share one id fetch; collect sets the named provider
                        // value, while deliver runs now only when appInForeground is true and
                        // otherwise waits for flushPendingCollect.
                        final boolean startCollect = ACTION_START_COLLECT.equals(action);
                        final String collectName = intent.getStringExtra(COLLECT_NAME);

                        AdvertisingIdHelper infoHelper = new AdvertisingIdHelper();
                        infoHelper.fetchAdvertisingId(getApplicationContext(), this, new AdvertisingIdHelper.AdvertisingIdCallback() {
                            @Override
                            public void onFetched(AdvertisingIdInfo info) {
                                onLocationStateChanged(info);
                                if (sessionTracker != null) {
                                    if (startCollect) {
                                        sessionTracker.setProviderValue(collectName, requestId);
                                    } else {
                                        if (appInForeground) {
                                            sessionTracker.setAdSourceId(requestId);
                                        } else {
                                            collectPending = true;
                                        }
                                    }
                                }
                            }
                        });
                    } else if (ACTION_START_LOCATION_REQUEST.equals(action)) {
                        if (locationReporter != null) {
                            locationReporter.requestLocation(requestId);
                        }
                    } else if (ACTION_REQUEST_CONFIGURATION.equals(action)) {
                        fetchConfiguration(requestId);
                    } else if (ACTION_START_SWIRL.equals(action)) {
                        if (swirlManager != null && !TextUtils.isEmpty(partnerKeyword)) {
                            swirlManager.startSwirlIfAllowed(getApplication(),
                                    getConfiguration(this).getSwirlConfig(),
                                    AdvertisingIdHelper.readStoredInfo(getApplicationContext()));
                        }
                    } else {
                        // Start, geofence and any unrecognised actions end up here and do nothing
                        // when no geofence monitor exists.
                        if (attributionManager != null) {
                            attributionManager.handleAction(action, requestId);
                        }
                    }
                }
            } else {
                // Reached for a stop command or when the SDK is off.
                stopSelf();
            }
        }
    }

    private void flushPendingCollect() {
        // Runs once after 30 seconds and checks appInForeground again then; if it is false,
        // collectPending stays set for the next flush.
        if (collectPending) {
            new VerveHandler() {
                @Override
                public void execute() {
                    if (appInForeground && sessionTracker != null) {
                        collectPending = false;
                        sessionTracker.setAdSourceId(0);
                    }
                }
            }.single(30000);
        }
    }

    /**
     * With a stored configuration only the debug override is turned off. Without one,
     * attributionActive is set and, in debug mode with permission and tracking not limited, the
     * monitor is created or reconfigured from local settings; the proximity manager then gets the
     * current beacon listener.
     */
    private void reinitAttribution() {
        if (ConfigurationRequest.hasStoredConfig(getApplicationContext())) {
            attributionActive = false;
        } else {
            RemoteConfig config = getConfiguration(this);
            attributionActive = true;

            if (!locationEnabled && debugEnabled && hasLocationPermission()) {
                Context context = getApplicationContext();
                boolean initGeofence = AdvAttributionSettings.isGeofenceEnabled(context);
                boolean initBeacon = AdvAttributionSettings.isIBeaconEnabled(context);

                if (attributionManager == null) {
                    attributionManager = new GeofenceMonitor(context, initGeofence, initBeacon, config
                            .getGeofenceConfig());
                    attributionManager.handleAction(ACTION_START_SUPPORT_SERVICE, 0);
                } else {
                    attributionManager.reconfigure(initGeofence, initBeacon, config.getGeofenceConfig(), 0);
                }
            }

            if (elnotecManager != null) {
                elnotecManager.setScanListener(getIBeaconListener());
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        handleCommand(intent);
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Each resource is released and its field cleared; the final broadcast reports that
        // attribution was disabled.
        super.onDestroy();
        running = false;
        unregisterProvidersReceiver();
        unregisterBluetoothReceiver();
        unregisterPermissionReceiver();
        stopRefreshHandler();
        if (configRequest != null) {
            configRequest.reset();
            configRequest = null;
        }
        if (locationReporter != null) {
            locationReporter.shutdown();
            locationReporter = null;
        }
        if (sessionTracker != null) {
            sessionTracker.stop();
            sessionTracker = null;
        }
        if (attributionManager != null) {
            attributionManager.shutdown(false);
            attributionManager = null;
        }
        if (swirlManager != null) {
            swirlManager.stopSwirl(getApplication());
            swirlManager = null;
        }
        if (elnotecManager != null) {
            elnotecManager.release();
            elnotecManager = null;
        }

        SupportServiceUtils.sendDiagnosticBroadcast(getApplicationContext(),
                "ADV_ATTRIBUTION_DISABLED");
    }

    /**
     * The argument is stored in appInForeground as is, and nothing happens when it is unchanged.
     * When the stored value becomes true, pending delivery is flushed, the session ends and a
     * refresh repeats every 1,800,000 ms, which is 30 minutes. When it becomes false, the refresh
     * stops, a new session starts, location state is refreshed and location permission may be
     * requested.
     */
    public void setAppInBackground(boolean appInBackground) {
        if (appInForeground != appInBackground) {
            appInForeground = appInBackground;

            if (appInForeground) {
                flushPendingCollect();
                endSession();
                stopRefreshHandler();
                refreshHandler = new DelayedRefreshHandler();
                refreshHandler.repeatDelayed(1800000);
            } else {
                stopRefreshHandler();
                startSession();
                refreshLocationState();

                // Fine location is checked when it is declared; otherwise coarse location is
                // enough.
                boolean fineLocationRequired = PermissionHelper.isFineLocationDeclared(this);
                boolean fineLocationPermitted = fineLocationRequired
                        ? PermissionHelper.hasFineLocationPermission(this)
                        : PermissionHelper.hasCoarseLocationPermission(this);

                // Defaults to true from API level M upward, unless the SDK instance answers; an
                // exception leaves the default in place.
                boolean localAdvertisingEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
                try {
                    localAdvertisingEnabled = VerveAdSDK.instance().handleLocationPermission();
                } catch (Exception ignore) {
                }

                boolean requestLocationPermissions = !fineLocationPermitted && localAdvertisingEnabled;

                // Asks only when no request is pending and over one second has passed since the
                // last answer. Example: an answer at 10,000 ms and a new attempt at 10,500 ms
                // gives 9,500, which is not above 10,000, so no request is made.
                if (requestLocationPermissions && !permissionRequestPending) {
                    long currentTimeMillis = System.currentTimeMillis();
                    long coolDown = 1000L;
                    if (currentTimeMillis - coolDown > lastPermissionRequestTime) {
                        permissionRequestPending = true;
                        PermissionHelper.requestPermission(getApplicationContext(),
                                fineLocationRequired
                                        ? AndroidPermission.FINE_LOCATION
                                        : AndroidPermission.COARSE_LOCATION,
                                60000);
                    }
                }
            }

            // setEnabledIfChanged receives the new state; the payload manager's delivery follows
            // the same value.
            if (locationReporter != null) {
                locationReporter.setEnabledIfChanged(appInForeground);
            }

            if (sessionTracker != null) {
                sessionTracker.setDeliveryEnabled(appInForeground);
            }
        }
    }

    private void startSession() {
        // Seconds since the epoch as a string; for example 5,999 ms becomes "5".
        sessionId = String.valueOf(System.currentTimeMillis() / 1000L);
        if (sessionTracker != null) {
            sessionTracker.setSessionId(sessionId);
        }
    }

    private void endSession() {
        sessionId = "0";
        if (sessionTracker != null) {
            sessionTracker.setSessionId(sessionId);
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * An empty keyword is rejected with an error log. With enableDebug a non-empty source joins
     * the trusted senders, letting handleCommand accept its commands. debugEnabled takes the given
     * value either way, but the keyword is persisted and swirl, proximity and configuration are
     * refreshed only when it actually changes.
     */
    void overridePartnerKeyword(String partnerKeyword, String source, boolean enableDebug) {
        if (TextUtils.isEmpty(partnerKeyword)) {
            VerveLog.logError("VerveSupportService - cannot override empty Partner keyword!");
        } else {
            VerveLog.logInfo("VerveSupportService - Partner keyword overridden: " + partnerKeyword);

            if (enableDebug) {
                if (!TextUtils.isEmpty(source) && !trustedSenders.contains(source)) {
                    trustedSenders.add(source);
                }
            }

            this.debugEnabled = enableDebug;

            boolean update = this.partnerKeyword == null || !this.partnerKeyword.equals(partnerKeyword);
            if (update) {
                this.partnerKeyword = partnerKeyword;
                SupportServiceUtils.storePartnerKeyword(this, this.partnerKeyword);
                RemoteConfig config = getConfiguration(this);
                updateSwirl(config.getSwirlConfig(), AdvertisingIdHelper.readStoredInfo(getApplicationContext()), hasLocationPermission());
                AdvertisingIdInfo advertisingIdInfo = AdvertisingIdHelper.readStoredInfo(getApplicationContext());
                updateElnotec(config.getProximityConfig(), advertisingIdInfo);
                refreshConfiguration();
            }
        }
    }

    /**
     * Changes only the field, not the "Admin" preferences; the next ConfigurationRequest uses it.
     */
    void setDiagnosticsEndpoint(String endpoint) {
        diagnosticsEndpoint = endpoint;
    }

    public String getDiagnosticsConfigEndpoint() {
        // Returns null when no endpoint is stored.
        SharedPreferences preferences = getSharedPreferences("Admin", MODE_PRIVATE);
        return preferences.getString("Admin_AdminDiagnosticsEndpoint", null);
    }

    private void scheduleConfigRequest(long interval) {
        // The previous PendingIntent is handed to the scheduler and its result kept, so each call
        // reuses the same alarm intent for request_configuration commands.
        configAlarmIntent = AlarmScheduler.scheduleAlarm(getApplicationContext(), configAlarmIntent,
                interval, ACTION_REQUEST_CONFIGURATION, 40000);
    }

    private IBeaconScanListener getIBeaconListener() {
        // Returns null when no geofence monitor exists, leaving the proximity engine without a
        // beacon listener.
        return attributionManager != null ? attributionManager.getBeaconScanner() : null;
    }

    private void refreshLocationState() {
        // Prevents overlapping id fetches from repeated refreshes; the flag is cleared in the
        // callback before the change check.
        if (!configFetchInProgress) {
            configFetchInProgress = true;

            AdvertisingIdHelper infoHelper = new AdvertisingIdHelper();
            infoHelper.fetchAdvertisingId(getApplicationContext(), this, new AdvertisingIdHelper.AdvertisingIdCallback() {
                @Override
                public void onFetched(AdvertisingIdInfo info) {
                    configFetchInProgress = false;
                    onLocationStateChanged(info);
                }
            });
        }
    }

    private void stopRefreshHandler() {
        if (refreshHandler != null) {
            refreshHandler.stopRepeat();
            refreshHandler = null;
        }
    }

    /**
     * Prefers the stored configuration; when it exists but cannot be read, that stored entry is
     * removed from "ConfigurationRequest.Settings". If nothing usable is found, the configuration
     * comes from a new request object's getConfig.
     */
    @SuppressLint("ApplySharedPref")
    private static RemoteConfig loadConfiguration(Context context) {
        ConfigurationRequest helper;
        RemoteConfig config = null;
        String partnerKeyword = SupportServiceUtils.getPartnerKeyword(context);
        if (ConfigurationRequest.hasStoredConfig(context)) {
            helper = new ConfigurationRequest(partnerKeyword);
            config = helper.getStoredConfig(context);

            if (config == null) {
                SharedPreferences prefs = context.getSharedPreferences("ConfigurationRequest.Settings", MODE_PRIVATE);
                prefs.edit().remove("ConfigurationRequest.Settings").commit();
            }
        }
        if (config == null) {
            helper = new ConfigurationRequest(partnerKeyword);
            config = helper.getConfig();
        }
        return config;
    }

    /**
     * Debounces provider changes: the first broadcast creates the handler, and a later one while
     * it waits stops it and restarts the two-second delay, so a burst produces one check two
     * seconds after the last broadcast. The check updates attribution and refreshes location only
     * when the service state really changed, then clears the handler reference.
     */
    private class ProvidersChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null && LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                if (locationProvidersHandler == null) {
                    locationProvidersHandler = new VerveHandler() {
                        @Override
                        public void execute() {
                            boolean permitted = AdUtils.isLocationServiceEnabled(context);
                            if (locationPermissionGranted != permitted) {
                                locationPermissionGranted = permitted;
                                updateAttribution(AdvertisingIdHelper.readStoredInfo(getApplicationContext()), hasLocationPermission());
                                if (locationReporter != null) {
                                    locationReporter.refreshLocation();
                                }
                            }
                            locationProvidersHandler = null;
                        }
                    };
                } else {
                    locationProvidersHandler.stopRepeat();
                }
                locationProvidersHandler.single(2000);
            }
        }
    }

    /**
     * Only on and off states count, with the same two-second debounce. When the state changed and
     * a swirl manager exists, a start is scheduled after the configured delay if Bluetooth is on
     * and permission is held; otherwise any scheduled start is cancelled. bluetoothEnabled updates
     * only when a swirl manager exists.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (BluetoothAdapter.STATE_ON == bluetoothState || BluetoothAdapter.STATE_OFF == bluetoothState) {
                    if (bluetoothHandler == null) {
                        bluetoothHandler = new VerveHandler() {
                            @Override
                            public void execute() {
                                boolean isEnabled = BluetoothSupport.isBluetoothEnabled();
                                if (isEnabled != bluetoothEnabled && swirlManager != null) {
                                    bluetoothEnabled = isEnabled;
                                    if (bluetoothEnabled && hasLocationPermission()) {
                                        swirlManager.scheduleStart(getApplicationContext(), configuration.getSwirlConfig().getStartDelay());
                                    } else {
                                        swirlManager.cancelScheduledStart(getApplicationContext());
                                    }
                                }
                                bluetoothHandler = null;
                            }
                        };
                    } else {
                        bluetoothHandler.stopRepeat();
                    }
                    bluetoothHandler.single(2000);
                }
            }
        }
    }

    /**
     * Repeats refreshLocationState at the interval setAppInBackground starts it with, until
     * stopRefreshHandler stops it.
     */
    private class DelayedRefreshHandler extends VerveHandler {
        @Override
        public void execute() {
            refreshLocationState();
        }
    }
}
