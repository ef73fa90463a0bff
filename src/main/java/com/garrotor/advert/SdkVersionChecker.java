/*
 * Verifies that a bundled SDK reports exactly the version this code expects. Subclasses supply a
 * name, an expected version and an actual version, and checkSdkVersion compares them. On a
 * mismatch it posts a notification to the main thread and throws IllegalArgumentException.
 * Checkers chain through setParent: a passing check moves on to its parent, so the chain stops at
 * the first mismatch.
 */
package com.garrotor.advert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.garrotor.advert.internal.AdUtils;

/**
 * This class checks if SDK library is properly integrated
 */
abstract class SdkVersionChecker {

    private SdkVersionChecker parent;

    void setParent(SdkVersionChecker parent) {
        this.parent = parent;
    }

    void checkSdkVersion(final Context context) throws Exception {
        // expectedVersion is the receiver of equals, so a null actual version counts as a mismatch
        // instead of throwing NullPointerException.
        if (!expectedVersion().equals(actualVersion())) {
            // %1$s fills both name slots and %2$s fills the version, so IAS with 3.6.0 gives
            // "...the expected IAS SDK version, v3.6.0, is included...".
            final String message = String.format("An unexpected version of the %1$s SDK has been detected. Please ensure " +
                    "that the expected %1$s SDK version, v%2$s, is included. When updating your integration, all files and folders " +
                    "in the sample_import folder must be updated.", sdkName(), expectedVersion());
            // Posting to the main looper lets the caller be on any thread. The throw below runs
            // first, before the posted notification is shown.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showIntegrationNotification(context, message);
                }
            });

            //throw a descriptive exception
            throw new IllegalArgumentException(message);
        }

        if (parent != null) {
            parent.checkSdkVersion(context);
        }
    }

    private void showIntegrationNotification(Context context, String message) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setContentTitle("Sample Ad SDK Integration")
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // Zero means the application declares no icon, and the small icon is then left unset.
        if (context.getApplicationInfo().icon > 0) {
            mBuilder.setSmallIcon(context.getApplicationInfo().icon);
        }

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://sdk-docs.example/android-adsdk/wiki/Getting-Started")), PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);

        Notification notification = mBuilder.build();
        AdUtils.setSdkNotificationDefaults(context, notification);

        // The id is fixed, so a repeat failure replaces the earlier notification instead of adding
        // another one.
        mNotificationManager.notify(866998, notification);

    }

    /**
     * Short name of the SDK - used in error messages
     * @return Short name (e.g. "IAS")
     */
    abstract String sdkName();

    /**
     * Expected version. Compared with the actual version and shown in the error message.
     */
    abstract String expectedVersion();

    /**
     * Actual version of the library
     */
    abstract String actualVersion();

}
