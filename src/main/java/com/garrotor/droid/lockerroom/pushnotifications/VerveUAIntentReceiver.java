package com.garrotor.droid.lockerroom.pushnotifications;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.PushMessage;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.SettingsActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

/**
 * Receives Urban Airship's channel and push events (manifest component, toggled by
 * PushHandler.setComponentsEnabled).
 */
@Keep
public class VerveUAIntentReceiver extends AirshipReceiver {

    @Override
    protected void onChannelCreated(Context context, String channelId) {
        VerveApplication.getInstance().getEventLogger().logDebugPush("VerveUAIntentReceiver-onChannelCreated", "channel: " + channelId);
        refreshApid(context);
    }

    @Override
    protected void onChannelUpdated(Context context, String channelId) {
        refreshApid(context);
    }

    @Override
    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
        VerveApplication.getInstance().getEventLogger().logDebugPush("VerveUAIntentReceiver-onPushReceived", "alert: " + message.getAlert() + ", notification posted: " + notificationPosted);
        // A push may announce breaking news, so an open main screen reloads its bar.
        context.sendBroadcast(new Intent(NavigationActivity.ACTION_REFRESH_BREAKING_NEWS_BAR).setPackage(context.getPackageName()));
    }

    /**
     * A rich push opens the inbox through the main screen; any other push is routed by its extras.
     */
    @Override
    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo) {
        PushMessage message = notificationInfo.getMessage();
        VerveApplication.getInstance().getEventLogger().logDebugPush("VerveUAIntentReceiver-onNotificationOpened", "alert: " + message.getAlert());
        PushHandler pushHandler = VerveApplication.getInstance().getPushHandler();
        if (pushHandler == null) {
            return false;
        }
        String richPushId = message.getRichPushMessageId();
        if (!TextUtils.isEmpty(richPushId)) {
            String blockName = pushHandler.getLowercaseKeysBundle(message.getPushBundle()).getString(PushHandler.EXTRA_CAT);
            Intent intent = PushNavigationHandler.createPushIntent(blockName, richPushId, context);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            pushHandler.handlePushExtras(message.getPushBundle());
        }
        return true;
    }

    private void refreshApid(Context context) {
        context.sendBroadcast(new Intent(SettingsActivity.ACTION_REFRESH_UA_APID_VALUE).setPackage(context.getPackageName()));
    }
}
