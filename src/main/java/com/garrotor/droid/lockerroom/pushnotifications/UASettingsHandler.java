package com.garrotor.droid.lockerroom.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.annotation.Keep;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.SettingsActivity;
import com.garrotor.droid.lockerroom.v2.SettingsViewBuilder;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

/**
 * Urban Airship rows of the settings screen: the rich push inbox, and for admins the key, secret,
 * GCM sender and the device's channel id (APID), which refreshes on channel registration.
 * Created by name from UAPushHandler.
 */
@Keep
class UASettingsHandler extends PushSettingsHandler {

    private BroadcastReceiver apidReceiver;
    private Context apidReceiverContext;

    UASettingsHandler() {
    }

    @Override
    protected void initViews(SettingsActivity activity, LinearLayout layout) {
        View inboxItem = createBuilder(activity).createSettingsInfoItemVertical(R.string.rich_push_inbox, null,
                SettingsActivity.SettingsType.SETTINGS_RICH_PUSH_INBOX);
        // The info item is built without a listener; SettingsActivity.onClick hands tag 29 back
        // to customAction.
        inboxItem.setOnClickListener(activity);
        layout.addView(inboxItem);
    }

    @Override
    public void initAdminSettings(final SettingsActivity activity, LinearLayout layout) {
        if (!UAirship.k()) {
            return;
        }
        SettingsViewBuilder builder = createBuilder(activity);
        AirshipConfigOptions options = UAirship.shared().getAirshipConfigOptions();
        layout.addView(builder.createSettingsInfoItemVertical(R.string.ua_admin_key, options.getAppKey(),
                SettingsActivity.SettingsType.SETTINGS_ADMIN_UA_KEY));
        layout.addView(builder.createSettingsInfoItemVertical(R.string.ua_admin_secret, options.getAppSecret(),
                SettingsActivity.SettingsType.SETTINGS_ADMIN_UA_SECRET));
        layout.addView(builder.createSettingsInfoItemVertical(R.string.ua_admin_gcm_id, options.j,
                SettingsActivity.SettingsType.SETTINGS_ADMIN_UA_GCM_ID));
        idView = builder.createSettingsInfoItemVertical(R.string.ua_admin_apid, getApid(),
                SettingsActivity.SettingsType.SETTINGS_ADMIN_UA_APID);
        layout.addView(idView);

        // The channel id may only arrive after the screen is built.
        unregisterApidReceiver();
        apidReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (idView != null) {
                    ((TextView) idView.findViewById(R.id.textRight)).setText(getApid());
                }
            }
        };
        apidReceiverContext = activity;
        activity.registerReceiver(apidReceiver, new IntentFilter(SettingsActivity.ACTION_REFRESH_UA_APID_VALUE));
    }

    @Override
    public void customAction(SettingsActivity activity, int settingsType) {
        if (settingsType == SettingsActivity.SettingsType.SETTINGS_RICH_PUSH_INBOX) {
            PushNavigationHandler navigationHandler = VerveApplication.getInstance().getPushHandler().getNavigationHandler();
            if (navigationHandler != null) {
                activity.startActivity(navigationHandler.createInboxIntent());
            }
        }
    }

    @Override
    public void onPause(SettingsActivity activity) {
        unregisterApidReceiver();
    }

    @Override
    public void cleanup() {
        unregisterApidReceiver();
        idView = null;
    }

    private void unregisterApidReceiver() {
        if (apidReceiver != null) {
            apidReceiverContext.unregisterReceiver(apidReceiver);
            apidReceiver = null;
            apidReceiverContext = null;
        }
    }

    private static String getApid() {
        String channelId = UAirship.shared().q().getChannelId();
        return channelId == null ? "" : channelId;
    }

    private static SettingsViewBuilder createBuilder(SettingsActivity activity) {
        Integer color = VerveApplication.getInstance().getFlexibleUiHandler().getSettingsBackground(activity.getApplicationContext());
        return new SettingsViewBuilder(activity.getApplication(), VerveUtils.isColorDark(color == null ? Color.WHITE : color));
    }
}
