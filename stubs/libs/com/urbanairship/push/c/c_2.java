// Stand-in for Urban Airship's DefaultNotificationFactory: builds the notification of a push.
package com.urbanairship.push.c;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.urbanairship.push.PushMessage;

public class c_2 {

    public static final String CHANNEL_ID = "com.urbanairship.default";

    private final Context context;
    private int smallIconId;
    private int color;

    public c_2(Context context) {
        this.context = context.getApplicationContext();
        this.smallIconId = context.getApplicationInfo().icon;
    }

    /** setSmallIconId */
    public c_2 c(int smallIconId) {
        this.smallIconId = smallIconId;
        return this;
    }

    /** setColor */
    public c_2 e(int color) {
        this.color = color;
        return this;
    }

    /**
     * Returns null for a push without an alert: nothing is shown for it.
     */
    public NotificationCompat.Builder createNotificationBuilder(PushMessage message) {
        if (message.getAlert() == null || message.getAlert().length() == 0) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        String title = message.getTitle();
        if (title == null) {
            title = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIconId)
                .setColor(color)
                .setContentTitle(title)
                .setContentText(message.getAlert())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getAlert()))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE);
    }
}
