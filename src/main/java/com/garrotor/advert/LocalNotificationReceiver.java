/*
 * Receives broadcasts and either reschedules saved ad notifications or posts one. When the boot
 * completes, it reads a JSON list from the "verveapi" shared preferences and passes each entry
 * whose date is still in the future to AdUtils.scheduleNotification. Any other broadcast is a
 * request to show a notification, built from the intent's "notifText" and "notifId" extras. The
 * notification's title and small icon come from the application info. Tapping it opens the app.
 */
package com.garrotor.advert;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.garrotor.advert.internal.AdUtils;

import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows local ad notifications and reschedules the saved ones after boot
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any action other than boot completed is taken as a request to show a notification.
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            scheduleSavedNotifications(context);
        } else {
            String notifText = intent.getStringExtra("notifText");
            // A missing id defaults to 0, which showNotification replaces with a random id.
            int notifId = intent.getIntExtra("notifId", 0);
            showNotification(context, notifText, notifId);
        }
    }

    /**
     * Reschedule all saved notifications that are still in the future
     *
     * @param context the application context from onReceive
     */
    private void scheduleSavedNotifications(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);
        // Nothing is rescheduled when no notifications were ever saved.
        if (prefs.contains("ad_notifications")) {
            final String json = prefs.getString("ad_notifications", "");

            // A parse error or a missing field in any entry ends the loop, so the entries after it
            // are not rescheduled, and the exception is dropped.
            try {
                Date reference = new Date();
                JSONObject notifications = new JSONObject(json);
                JSONArray array = notifications.getJSONArray("notifications");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject adNotif = array.getJSONObject(i);
                    String text = adNotif.getString("notifText");
                    Date date = AdUtils.parseDate(adNotif.getString("notifDate"));
                    // Entries whose date fails to parse (null) or is not later than now are
                    // skipped, so a notification due one minute ago is simply lost.
                    if (date != null && date.getTime() > reference.getTime()) {
                        AdUtils.scheduleNotification(context, text, date);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Display notification to the user
     *
     * @param context   the application context from onReceive
     * @param notifText notification text to show in the notification bar
     * @param notifId   predefined notification id or 0 for random
     */
    private void showNotification(Context context, String notifText, int notifId) {
        // The title comes from the app label and the small icon from the app icon, so nothing is
        // shown if either is missing or the text is null.
        if (notifText != null && context.getApplicationInfo().labelRes > 0
                && context.getApplicationInfo().icon > 0) {

            String appName = context.getString(context.getApplicationInfo().labelRes);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle((CharSequence) appName)
                    .setContentText((CharSequence) notifText)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setDefaults(-1)
                    .setAutoCancel(true);

            NotificationManager mNotifManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            // If the package has no launcher activity, an intent limited to this package is used
            // instead.
            if (notificationIntent == null) {
                notificationIntent = new Intent().setPackage(context.getPackageName());
            }
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            mBuilder.setContentIntent(contentIntent);

            // With a random id, each new notification stays alongside the others. With a fixed id,
            // a new notification replaces the earlier one that has the same id.
            mNotifManager.notify(notifId != 0 ? notifId : new Random().nextInt(),
                    mBuilder.build());
        }
    }

}
