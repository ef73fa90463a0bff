package com.garrotor.advert.adattribution;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.IntRange;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.garrotor.advert.internal.AdUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Support service utility that can be called from
 * the SDK to do different things
 * like starting the support service, etc..
 *
 */
public class SupportServiceUtils {

    /**
     * Settings file name
     */
    public static final String SUPPORT_SETTINGS = "VerveSupportSettings.SupportSettings";

    /**
     * Time of the last notification alert; alerts are given at most once every 5 seconds.
     */
    private static long lastNotificationTime = 0;

    /**
     * Check play services
     *
     * Status codes used:
     * SUCCESS = 0;
     * SERVICE_VERSION_UPDATE_REQUIRED = 2;
     *
     * @param context - Context
     * @param type - 0 for available, 1 for update required
     * @return - true if the requested status matches
     */
    private static boolean checkPlayServices(Context context, @IntRange(from = 0L, to = 1L) int type) {
        // Any throwable, e.g. the Play Services library missing at runtime, counts as a failed
        // check for both types.
        int isPlayServicesAvailable;
        try {
            isPlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        } catch (Throwable tr) {
            return false;
        }
        // Type 0 matches status 0 (SUCCESS). Any other type matches status 2 (update required).
        return type == 0 ? isPlayServicesAvailable == 0 : isPlayServicesAvailable == 2;
    }

    /**
     * @param context - Context
     * @return - true if play services are available
     */
    private static boolean isPlayServicesAvailable(Context context) {
        return checkPlayServices(context, 0);
    }

    /**
     * @param context - Context of application
     * @return - true if play services need an update
     */
    static boolean isPlayServicesUpdateRequired(Context context) {
        return checkPlayServices(context, 1);
    }

    /**
     * Start support service
     *
     * @param context - context
     * @param signature - signature of the app
     * @return - true if started OK
     */
    public static boolean startSupportService(Context context, String signature) {
        // The application context keeps the intent from holding on to an Activity.
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, VerveSupportService.class);
        intent.setAction("start_support_service");
        return startSupportService(appContext, signature, intent);
    }

    /**
     * Start support service
     *
     * @param context - context
     * @param signature - signature of the app
     * @param intent - intent for supportservice
     * @return - true if started OK
     */
    public static boolean startSupportService(Context context, String signature, Intent intent) {
        // Returns true only when the system resolved and accepted the service. A null
        // ComponentName or a thrown exception both give false.
        ComponentName componentName = null;
        try {
            // Mutates the caller's intent by adding the signature under "sign".
            intent.putExtra("sign", signature);
            componentName = context.getApplicationContext().startService(intent);
        } catch (Exception e) {
            // starting the service may be refused; ignore
        }
        return componentName != null;
    }

    /**
     * Send a notification to support service
     *
     * @param context - context
     * @param signature - signature of the application
     * @param action - action to be performed by Support Service
     */
    private static void notifySupportService(Context context, String signature, String action) {
        // Either fine or coarse location permission is enough. The service is only messaged if
        // already running; this never starts it.
        boolean isPermForLocationGranted = AdUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) | AdUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (isPermForLocationGranted && VerveSupportService.isRunning()) {
            Context appContext = context.getApplicationContext();
            Intent intent = new Intent(appContext, VerveSupportService.class);
            intent.setAction(action);
            intent.putExtra("sign", signature);
            try {
                appContext.startService(intent);
            } catch (Exception e) {
                // starting the service may be refused; ignore
            }
        }
    }

    static PendingIntent getGeofenceTransitionIntent(Context context) {
        Context appContext = context.getApplicationContext();
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
        // adding and removing geofences refer to one registration.
        return PendingIntent.getService(appContext, 0, new Intent(appContext, GeofenceTransitionService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * add list of geofences to geofencing service
     *
     * @param context - Context
     * @param geofences - list of geofences
     */
    static void addGeofences(Context context, List<Geofence> geofences, AttributionResult res) {
        // Unavailability is reported through res rather than thrown, and the callback then runs
        // synchronously on the caller's thread.
        if (!isPlayServicesAvailable(context)) {
            res.onFailure(GeofenceManager.GeofenceOperation.ADD_LIST, new IllegalStateException("Google Play Services not available"));
        } else {
            Context appContext = context.getApplicationContext();
            GeofenceManager geofenceManager = new GeofenceManager(appContext);
            geofenceManager.addGeofences(geofences, res);
        }
    }

    /**
     * remove list of geofences from geofencing service
     *
     * @param context - Context
     * @param geofences - list of geofences
     */
    static void removeGeofences(Context context, List<Geofence> geofences, AttributionResult res) {
        if (!isPlayServicesAvailable(context)) {
            res.onFailure(GeofenceManager.GeofenceOperation.REMOVE_LIST, new IllegalStateException("Google Play Services not available"));
        } else {
            Context appContext = context.getApplicationContext();
            GeofenceManager geofenceManager = new GeofenceManager(appContext);
            geofenceManager.removeGeofences(geofences, res);
        }
    }

    /**
     * remove all geofences from geofencing service
     *
     * @param context - Context
     * @param res - result listener for the operation
     */
    static void removeAllGeofences(Context context, AttributionResult res) {
        if (!isPlayServicesAvailable(context)) {
            res.onFailure(GeofenceManager.GeofenceOperation.REMOVE_ALL, new IllegalStateException("Google Play Services not available"));
        } else {
            Context appContext = context.getApplicationContext();
            GeofenceManager geofenceManager = new GeofenceManager(appContext);
            geofenceManager.removeAllGeofences(res);
        }
    }

    /**
     * converts geofence records to geofences
     *
     * @param records - geofence records
     * @return - geofence list
     */
    static List<Geofence> toGeofenceList(List<GeofenceRecord> records) {
        // Null input gives null. BeaconRegion records are skipped, so the result can be shorter
        // than the input, or empty.
        List<Geofence> geofences = null;
        if (records == null) {
            geofences = null;
        } else {
            geofences = new ArrayList<Geofence>(records.size());
            for (GeofenceRecord r : records) {
                if (!(r instanceof BeaconRegion)) {
                    geofences.add(r.toGeofence());
                }
            }
        }
        return geofences;
    }

    /**
     * Unlike toGeofenceList, this keeps every record, beacons included, in input order. Null input
     * gives null.
     */
    static String[] toRequestIds(List<GeofenceRecord> records) {
        String[] requestIds = null;
        if (records == null) {
            requestIds = null;
        } else {
            requestIds = new String[records.size()];
            for (int i = 0; i < records.size(); i++) {
                requestIds[i] = records.get(i).getRequestId();
            }
        }
        return requestIds;
    }

    /**
     * Save geofence events
     *
     * @param context - context
     * @param type - event type
     * @param eventSource - event source
     * @param geofenceIds - ids of the regions
     * @param location - location used when no ids are given
     */
    static void dispatchGeofenceEvent(Context context, AdEvent2.EventType type, EventSource eventSource, String[] geofenceIds, Location location) {
        // One event is created per id, e.g. ids {"a","b"} give two events. With no ids, one event
        // is created, carrying the location or null coordinates.
        Context appContext = context.getApplicationContext();

        List<AdEvent2> events;
        if (geofenceIds != null && geofenceIds.length > 0) {
            events = new ArrayList<AdEvent2>(geofenceIds.length);
            for (String geofenceId : geofenceIds) {
                events.add(new AdEvent2(type, new Date(), eventSource, geofenceId));
            }
        } else {
            events = new ArrayList<AdEvent2>(1);
            if (location != null) {
                events.add(new AdEvent2(type, new Date(), location.getLatitude(), location.getLongitude()));
            } else {
                events.add(new AdEvent2(type, new Date(), null, null));
            }
        }
        SaveEventsTask task = new SaveEventsTask(appContext, events);
        try {
            // THREAD_POOL_EXECUTOR avoids queueing behind other AsyncTasks. If scheduling fails
            // the events are lost, but the broadcast and notification still go out.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Throwable tr) {
            // ignore
        }
        sendDiagnosticBroadcast(appContext, type.getBroadcastAction(appContext));
        // formatEventMessage returns null when there are no ids, so location-only events show no
        // notification.
        showDiagnosticNotification(appContext, formatEventMessage(type, eventSource, geofenceIds));
    }

    /**
     * Sends a local broadcast with the given action when diagnostic mode is enabled.
     *
     * @param context - context
     * @param action - action String
     */
    static void sendDiagnosticBroadcast(Context context, String action) {
        boolean isDiagnosticModeEnabled = AdvAttributionSettings.isDiagnosticModeEnabled(context);
        // A null or empty action sends nothing.
        if (isDiagnosticModeEnabled && action != null && action.length() > 0) {
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            Intent event = new Intent(action);
            broadcastManager.sendBroadcast(event);
        }
    }

    /**
     * Shows a status bar notification for the event received.  This is for diagnostic purposes only
     * and should be disabled in production apps.
     *
     * @param context - context
     * @param message - message
     */
    static void showDiagnosticNotification(Context context, String message) {
        boolean isDiagnosticModeEnabled = AdvAttributionSettings.isDiagnosticModeEnabled(context);

        if (isDiagnosticModeEnabled && message != null) {
            // Both a label and an icon are required; a notification cannot be built without a
            // small icon, so none is shown otherwise.
            if (context.getApplicationInfo().labelRes > 0 && context.getApplicationInfo().icon > 0) {
                NotificationCompat.Builder b = new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(context.getApplicationInfo().labelRes))
                        .setContentText(message)
                        .setSmallIcon(context.getApplicationInfo().icon)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent notificationIntent = new Intent();
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 0 with FLAG_CANCEL_CURRENT replaces the previous notification's
                // PendingIntent each time.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                b.setContentIntent(contentIntent);
                long time = new Date().getTime();
                // Folds 64-bit millis into an int by XOR-ing the high and low halves, e.g.
                // 0x100000005 gives 1 ^ 5 = 4. Posts made in different milliseconds usually get
                // distinct ids and do not replace each other.
                int id = (int) ((time >>> 32) ^ time);
                Notification n = b.build();
                n.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
                n.defaults |= Notification.DEFAULT_LIGHTS;

                // Only the alert is throttled, to once per 5000 ms per process. The notification
                // itself is posted every time.
                if ((time - lastNotificationTime) > 5000) {
                    lastNotificationTime = time;
                    AdUtils.alertNotification(context, n);
                }
                notificationManager.notify(id, n);
            }
        }
    }

    /**
     * Returns null when the source or ids are null, or for any type other than the four below. For
     * example, ENTER with ids a and b gives "Entered <source>(s): a,b".
     */
    private static String formatEventMessage(AdEvent2.EventType eventType, EventSource eventSource, String[] geofenceIds) {
        String result = null;
        if (eventSource != null && geofenceIds != null) {
            switch (eventType) {
                case START:
                    result = String.format("Start monitoring %1$s(s): %2$s", eventSource.toString(), TextUtils.join(",", geofenceIds));
                    break;
                case END:
                    result = String.format("End monitoring %1$s(s): %2$s", eventSource.toString(), TextUtils.join(",", geofenceIds));
                    break;
                case ENTER:
                    result = String.format("Entered %1$s(s): %2$s", eventSource.toString(), TextUtils.join(",", geofenceIds));
                    break;
                case EXIT:
                    result = String.format("Exited %1$s(s): %2$s", eventSource.toString(), TextUtils.join(",", geofenceIds));
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private static String getStoredPartnerKeyword(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(SupportServiceUtils.SUPPORT_SETTINGS, Context.MODE_PRIVATE);
        return prefs.getString("verve_sdk_partner_keyword", null);
    }

    /**
     * Store partner keyword
     *
     * @param context - Context
     * @param inKeyword - keyword
     */
    static void storePartnerKeyword(Context context, String inKeyword) {
        // A null or empty keyword is ignored, so the stored value cannot be cleared through this
        // method.
        if (!TextUtils.isEmpty(inKeyword)) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(SupportServiceUtils.SUPPORT_SETTINGS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("verve_sdk_partner_keyword", inKeyword);
            editor.apply();
        }
    }

    /**
     * Get the partner keyword
     *
     * @param context - Context
     * @return - partner keyword
     */
    public static String getPartnerKeyword(Context context) {
        // The stored keyword wins. The manifest meta-data value is used only when nothing
        // non-empty is stored.
        String keyword = getStoredPartnerKeyword(context);
        if (TextUtils.isEmpty(keyword)) {
            keyword = AdUtils.getMetaDataString(context, "verve_sdk_partner_keyword");
        }
        return keyword;
    }

    /**
     * Set the ad logging status
     *
     * @param context - Context
     * @param toLog - whether to log ad or not
     */
    public static void overrideAdLogging(Context context, boolean toLog) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(SupportServiceUtils.SUPPORT_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("OVERRIDDEN_AD_LOGGING", toLog);
        editor.apply();
    }

    /**
     * Check if the ad log should be logged
     *
     * @param context - Context
     * @return - true if it should be logged
     */
    public static boolean isAdLoggingEnabled(Context context) {
        // Defaults to false until overrideAdLogging has stored a value.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(SupportServiceUtils.SUPPORT_SETTINGS, Context.MODE_PRIVATE);
        return prefs.getBoolean("OVERRIDDEN_AD_LOGGING", false);
    }

}
