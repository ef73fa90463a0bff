// Stand-in for Urban Airship's PushManager: channel registration, tags, opt-in and push delivery on the device.
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.urbanairship.AirshipReceiver;
import com.urbanairship.CoreReceiver;
import com.urbanairship.UAirship;
import com.urbanairship.push.c.c_2;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager {

    private static final String PREFS = "com.urbanairship.push";
    private static final String KEY_PUSH_ENABLED = "push_enabled";
    private static final String KEY_USER_NOTIFICATIONS_ENABLED = "user_notifications_enabled";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_CHANNEL_TAG_REGISTRATION = "channel_tag_registration";
    private static final String KEY_VIBRATE = "vibrate";
    private static final String KEY_SOUND = "sound";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_NOTIFICATION_ID = "notification_id";

    private final Context context;
    private final SharedPreferences prefs;
    private c_2 notificationFactory;

    public PushManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.notificationFactory = new c_2(context);
    }

    /**
     * Creates the channel on the first take-off and tells the app's receivers.
     */
    public void init() {
        if (getChannelId() == null) {
            prefs.edit().putString(KEY_CHANNEL_ID, UUID.randomUUID().toString()).apply();
            sendChannelBroadcast(true);
        }
    }

    public String getChannelId() {
        return prefs.getString(KEY_CHANNEL_ID, null);
    }

    /** setUserNotificationsEnabled */
    public void a(boolean enabled) {
        prefs.edit().putBoolean(KEY_USER_NOTIFICATIONS_ENABLED, enabled).apply();
        updateRegistration();
    }

    /** setPushEnabled */
    public void b(boolean enabled) {
        prefs.edit().putBoolean(KEY_PUSH_ENABLED, enabled).apply();
        updateRegistration();
    }

    public boolean isPushEnabled() {
        return prefs.getBoolean(KEY_PUSH_ENABLED, true);
    }

    public boolean getUserNotificationsEnabled() {
        return prefs.getBoolean(KEY_USER_NOTIFICATIONS_ENABLED, false);
    }

    /** getTags */
    public Set<String> m() {
        return new HashSet<>(prefs.getStringSet(KEY_TAGS, new HashSet<String>()));
    }

    /** setTags: blank tags are dropped, the others trimmed */
    public void a(Set<String> tags) {
        Set<String> normalized = new HashSet<>();
        for (String tag : tags) {
            if (tag != null && tag.trim().length() > 0) {
                normalized.add(tag.trim());
            }
        }
        prefs.edit().putStringSet(KEY_TAGS, normalized).apply();
        if (n()) {
            updateRegistration();
        }
    }

    /** getChannelTagRegistrationEnabled */
    public boolean n() {
        return prefs.getBoolean(KEY_CHANNEL_TAG_REGISTRATION, true);
    }

    /** setChannelTagRegistrationEnabled */
    public void c(boolean enabled) {
        prefs.edit().putBoolean(KEY_CHANNEL_TAG_REGISTRATION, enabled).apply();
    }

    /** setVibrateEnabled */
    public void f(boolean enabled) {
        prefs.edit().putBoolean(KEY_VIBRATE, enabled).apply();
    }

    /** setSoundEnabled */
    public void e(boolean enabled) {
        prefs.edit().putBoolean(KEY_SOUND, enabled).apply();
    }

    public boolean isVibrateEnabled() {
        return prefs.getBoolean(KEY_VIBRATE, true);
    }

    public boolean isSoundEnabled() {
        return prefs.getBoolean(KEY_SOUND, true);
    }

    /** setNotificationFactory */
    public void a(c_2 factory) {
        this.notificationFactory = factory;
    }

    /**
     * A push reaches the app only while push is enabled; it is shown as a notification only while
     * the user opted in. The app's receivers learn of it either way.
     */
    void deliverPush(PushMessage message) {
        if (!isPushEnabled()) {
            return;
        }
        String richPushId = message.getRichPushMessageId();
        if (richPushId != null && richPushId.length() > 0) {
            UAirship.shared().getInbox().addMessage(richPushId, message);
        }
        Integer notificationId = null;
        NotificationCompat.Builder builder = getUserNotificationsEnabled() && notificationFactory != null
                ? notificationFactory.createNotificationBuilder(message) : null;
        if (builder != null) {
            notificationId = nextNotificationId();
            int defaults = 0;
            if (isVibrateEnabled()) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            if (isSoundEnabled()) {
                defaults |= Notification.DEFAULT_SOUND;
            }
            builder.setDefaults(defaults);
            Intent open = new Intent(context, CoreReceiver.class)
                    .setAction(CoreReceiver.ACTION_NOTIFICATION_OPENED_PROXY)
                    .putExtra(AirshipReceiver.EXTRA_PUSH_BUNDLE, message.getPushBundle())
                    .putExtra(AirshipReceiver.EXTRA_NOTIFICATION_ID, notificationId.intValue());
            builder.setContentIntent(PendingIntent.getBroadcast(context, notificationId, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(notificationId, builder.build());
        }
        Intent received = new Intent(AirshipReceiver.ACTION_PUSH_RECEIVED)
                .setPackage(context.getPackageName())
                .putExtra(AirshipReceiver.EXTRA_PUSH_BUNDLE, message.getPushBundle());
        if (notificationId != null) {
            received.putExtra(AirshipReceiver.EXTRA_NOTIFICATION_ID, notificationId.intValue());
        }
        context.sendBroadcast(received);
    }

    private int nextNotificationId() {
        int id = prefs.getInt(KEY_NOTIFICATION_ID, 1000) + 1;
        prefs.edit().putInt(KEY_NOTIFICATION_ID, id).apply();
        return id;
    }

    private void updateRegistration() {
        if (getChannelId() != null) {
            sendChannelBroadcast(false);
        }
    }

    private void sendChannelBroadcast(boolean created) {
        context.sendBroadcast(new Intent(AirshipReceiver.ACTION_CHANNEL_UPDATED)
                .setPackage(context.getPackageName())
                .putExtra(AirshipReceiver.EXTRA_CHANNEL_ID, getChannelId())
                .putExtra(AirshipReceiver.EXTRA_CHANNEL_CREATED, created));
    }
}
