package com.elnotec.sdk;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.activities.FullscreenActivity;
import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.beacons.RangingManager;
import com.elnotec.sdk.engine.DeviceInfo;
import com.elnotec.sdk.engine.EngineSettings;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.sdk.gcm.GcmRegistration;
import com.elnotec.sdk.gcm.RegistrationTask;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.sdk.messages.ELNOTECIntentLauncher;
import com.elnotec.sdk.nearby.NearbyManager;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.beacon.BeaconMonitor;
import com.elnotec.sdk.regions.geofence.GeofenceMonitor;
import com.elnotec.system.ble.BleManager;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.regions.RegionMonitor;
import com.elnotec.system.util.AppState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine: started and bound by ELNOTECEngine with the options and application id as extras. It
 * loads the settings, connects location, asks the API what is nearby, watches wifi and Bluetooth,
 * registers for push and shows a notification for each posted webhook. Without an application id
 * it stops at once and binds no LocalBinder, so the engine never counts as running.
 */
public class ELNOTECService extends Service {
    @Nullable public static ELNOTECService instance = null;
    @Nullable public static Context context = null;
    @Nullable public static Context appContext = null;
    /**
     * Region states are kept in a file between starts.
     */
    public static boolean persistenceEnabled = true;

    static final String NOTIFICATION_CHANNEL = "elnotec_actions";
    private static final String ALIAS_KEY = "elnotec_alias";

    @Nullable private static Class<? extends FragmentActivity> notificationActivityClass = null;
    @Nullable private BeaconScanner beaconScanner = null;
    private boolean started = false;
    private int notificationId = 0;

    public final class LocalBinder extends Binder {
        public ELNOTECService getService() {
            return ELNOTECService.this;
        }
    }

    @NonNull private final IBinder binder = new LocalBinder();

    @NonNull
    private final BroadcastReceiver webhookReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            showActionNotification(intent.getStringExtra(ROXConsts.EXTRA_BROADCAST_JSON));
        }
    };

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        if (!start(intent)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return started || start(intent) ? binder : null;
    }

    /**
     * Starts the engine; a later start restarts it with that start's application id and options.
     */
    private boolean start(@Nullable Intent intent) {
        if (started) {
            shutdown();
        }
        context = this;
        appContext = getApplicationContext();

        HashMap<String, Object> options = null;
        if (intent != null) {
            //noinspection unchecked
            options = (HashMap<String, Object>) intent.getSerializableExtra("options_extra");
            String applicationId = intent.getStringExtra("application_id_extra");
            if (applicationId != null && !applicationId.isEmpty()) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("ELNOTEC_APPLICATION_ID", applicationId).commit();
            }
        }

        EngineSettings settings;
        try {
            EngineSettings.resetInstance();
            settings = EngineSettings.getInstance();
        } catch (MissingApplicationIdException e) {
            Logger2.error("ELNOTEC engine not started", e);
            return false;
        }
        if (options != null) {
            EngineSettings.applyEngineOptions(options);
        } else {
            EngineSettings.loadEngineOptions();
        }
        if (settings.customData == null) {
            settings.customData = new JSONObject();
        }

        fillDeviceInfo();
        AppState.register((Application) appContext);
        LocalBroadcastManager.getInstance(this).registerReceiver(webhookReceiver, new IntentFilter(ROXConsts.WEBHOOK_POSTED));

        RegionManager.getInstance();
        BeaconMonitor.getInstance();
        GeofenceMonitor.getInstance();
        RegionMonitor.getInstance();
        ActionManager.getInstance();
        LocationManager.getInstance().initLocation(EngineSettings.locationEnabled);
        instance = this;
        started = true;

        NearbyManager.getInstance().callNearby(null, null, NearbyManager.CallReason.STARTUP, 3);

        if (GcmRegistration.hasGcmPermission(this) && GcmRegistration.getRegistrationId(this) == null) {
            new RegistrationTask(this).execute();
        }
        Logger2.info("ELNOTEC engine started for application " + EngineSettings.applicationId);
        return true;
    }

    private void fillDeviceInfo() {
        DeviceInfo.systemName = "Android";
        DeviceInfo.osVersion = Build.VERSION.RELEASE;
        DeviceInfo.deviceModel = Build.MODEL;
        DeviceInfo.manufacturer = Build.MANUFACTURER;
        DeviceInfo.deviceType = getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        DeviceInfo.carrierName = telephony != null ? telephony.getNetworkOperatorName() : null;
    }

    public final void setBeaconScanner(@Nullable BeaconScanner scanner) {
        if (beaconScanner != null && beaconScanner != scanner) {
            beaconScanner.stop();
        }
        beaconScanner = scanner;
        if (BleManager.isBleAvailable(this)) {
            BleManager.getInstance().scanListener = scanner;
        }
    }

    /**
     * The activity that notifications of fired actions open; FullscreenActivity when none is set.
     */
    public static void setNotificationActivity(@Nullable FragmentActivity activity) {
        notificationActivityClass = activity != null ? activity.getClass() : null;
    }

    public static void deactivateLocation() {
        EngineSettings.locationActivated = false;
        LocationManager.getInstance().stopUpdatingLocation();
        if (BleManager.isBleAvailable(context)) {
            BleManager.getInstance().stopMonitoring();
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setAlias(@Nullable String alias, @Nullable ELNOTECStatusCallback callback) {
        if (alias == null || alias.trim().isEmpty()) {
            if (callback != null) {
                callback.onFailure("The alias must not be empty");
            }
            return;
        }
        prefs().edit().putString(ALIAS_KEY, alias).commit();
        if (callback != null) {
            callback.onSuccess(alias);
        }
    }

    public static void removeAlias(@Nullable ELNOTECStatusCallback callback) {
        String alias = getAlias();
        prefs().edit().remove(ALIAS_KEY).commit();
        if (callback != null) {
            callback.onSuccess(alias);
        }
    }

    @Nullable
    public static String getAlias() {
        return context != null ? prefs().getString(ALIAS_KEY, null) : null;
    }

    public static void addVisitMetadata(String key, Object value) {
        EventLogger2.getInstance().logCustomEvent(key, value);
    }

    public static void addVisitMetadataMap(@NonNull HashMap<String, Object> metadata) {
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            addVisitMetadata(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Registration metadata is the device segment sent with nearby calls and events.
     */
    public static void addRegistrationMetadata(String key, Object value) {
        try {
            EngineSettings settings = EngineSettings.getInstance();
            if (settings.customData == null) {
                settings.customData = new JSONObject();
            }
            settings.customData.put(key, value);
        } catch (MissingApplicationIdException | JSONException e) {
            Logger2.error("Couldn't add registration metadata " + key, e);
        }
    }

    public static void updateEngineOptions(@Nullable HashMap<String, Object> options) throws MissingApplicationIdException {
        EngineSettings.getInstance();
        EngineSettings.applyEngineOptions(options);
        if (EngineSettings.locationEnabled) {
            LocationManager.getInstance().startUpdatingLocation();
        } else {
            LocationManager.getInstance().stopUpdatingLocation();
        }
    }

    /**
     * Stops everything the engine started and drops its singletons.
     */
    public static void shutdown() {
        ELNOTECService service = instance;
        if (service == null) {
            return;
        }
        LocalBroadcastManager.getInstance(service).unregisterReceiver(service.webhookReceiver);
        GeofenceMonitor.removeGeofences();
        LocationManager.getInstance().disconnectLocation();
        LocationManager.getInstance().reset();
        if (ActionManager.instance != null) {
            ActionManager.instance.regionMonitor.stop();
            ActionManager.instance = null;
        }
        if (RangingManager.instance != null) {
            service.unregisterReceiver(RangingManager.instance.screenReceiver);
            RangingManager.instance = null;
        }
        RegionManager.reset();
        BleManager.reset();
        RegionMonitor.resetInstance();
        BeaconMonitor.reset();
        GeofenceMonitor.reset();
        BeaconRegistry.reset();
        NearbyManager.reset();
        EventLogger2.resetInstance();
        EngineSettings.resetInstance();
        AppState.unregister((Application) appContext);
        service.started = false;
        instance = null;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            shutdown();
        }
        super.onDestroy();
    }

    /**
     * Notifies the user of a posted webhook. The notification opens ELNOTECIntentLauncher, which
     * starts the notification activity with the message.
     */
    private void showActionNotification(@Nullable String broadcastJson) {
        try {
            JSONObject info = new JSONObject(broadcastJson).getJSONObject(ROXConsts.BROADCAST_IDENTIFIER);
            JSONObject action = new JSONObject();
            action.put("action", info.optString("action"));
            JSONObject message = new JSONObject();
            message.put(ROXConsts.EXTRA_MESSAGE_TRIGGER, info.optString("trigger"));
            message.put(ROXConsts.EXTRA_MESSAGE_ACTION, action.toString());

            Intent target = new Intent(this, notificationActivityClass != null ? notificationActivityClass : FullscreenActivity.class);
            Intent launcher = new Intent(this, ELNOTECIntentLauncher.class);
            launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launcher.putExtra(ROXConsts.EXTRA_MESSAGE_DATA, message.toString());
            launcher.putExtra(ROXConsts.EXTRA_ACTIVITY_INTENT, target);
            int id = ++notificationId;
            PendingIntent content = PendingIntent.getActivity(this, id, launcher, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, "Nearby", NotificationManager.IMPORTANCE_DEFAULT));
            }
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                    .setSmallIcon(getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.ic_dialog_info)
                    .setContentTitle(info.optString("trigger"))
                    .setContentText(info.optString("action"))
                    .setContentIntent(content)
                    .setAutoCancel(true)
                    .build();
            manager.notify(id, notification);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ROXConsts.MESSAGE_FIRED).putExtra(ROXConsts.EXTRA_MESSAGE_DATA, message.toString()));
        } catch (JSONException | NullPointerException e) {
            Logger2.warn("Couldn't read posted webhook broadcast: " + broadcastJson);
        }
    }
}
