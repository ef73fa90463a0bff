/*
 * Push handler backed by the Urban Airship SDK. start reads credentials from the app config and
 * starts the SDK; once the SDK reports ready, it sets the notification icon on Android 5.0 and
 * later and then notifies the listener. The enable, tag, vibrate and sound setters update the base
 * class state and pass the same value to the SDK. It also names the preference keys for tag
 * configuration and the settings and navigation handler classes for this push type.
 */
package com.garrotor.droid.lockerroom.pushnotifications;

import android.app.Application;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveAppConfig;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

import java.util.Set;

@Keep
public class UAPushHandler extends PushHandler {
    /**
     * Key read when the primary key holds no value; getTagsFallbackKeyString returns the same
     * literal.
     */
    private static final String URBAN_AIRSHIP_PUSH_TAGS_FALLBACK_KEY = "ua_tags";
    private static final String URBAN_AIRSHIP_PUSH_TAGS_KEY = "ua_tags_config";

    @Override
    public void start(@NonNull final Application app, @NonNull final PushHandler.PushStartListener listener) {
        setUAComponentsEnabled(app, 0);
        String gcmId = VerveAppConfig.getString("ua_gcm_id", null);
        String key = VerveAppConfig.getString("ua_key", null);
        String secret = VerveAppConfig.getString("ua_secret", null);
        String keyDev = VerveAppConfig.getString("ua_key_dev", null);
        String secretDev = VerveAppConfig.getString("ua_secret_dev", null);
        // Production credentials are used only when both key and secret are configured
        boolean inProduction = key != null && secret != null;
        // E.g. with a key configured but no secret, inProduction is false and the development key
        // and secret are passed instead.
        AirshipConfigOptions options = new AirshipConfigOptions.Builder().a(inProduction).a(inProduction ? key : keyDev).b(inProduction ? secret : secretDev).h(gcmId).d(false).build();
        VerveApplication.getInstance().getEventLogger().logDebugConfig("VerveApplication-takeOffUAirship", "inProduction: " + options.m + "key: " + (options.m ? options.c : options.e) + "gcm id: " + options.j);
        UAirship.takeOff(app, options, new UAirship.OnReadyCallback() {
            @Override
            public void onAirshipReady(UAirship airShip) {
                // API level 21 is Android 5.0.
                if (Build.VERSION.SDK_INT >= 21) {
                    com.urbanairship.push.c.c_2 builder = new com.urbanairship.push.c.c_2(app);
                    // Looks up a drawable named lollipop_push_icon in the app package;
                    // getIdentifier returns 0 when there is none, and the app icon is used
                    // instead.
                    int icon = app.getResources().getIdentifier("lollipop_push_icon", "drawable", app.getPackageName());
                    if (icon == 0) {
                        icon = R.drawable.icon;
                    }
                    builder.c(icon);
                    builder.e(0);
                    airShip.q().a(builder);
                }
                // The listener is called only from this ready callback, after the icon setup, so
                // tag setup in PushNavigationHandler waits until the SDK is ready.
                listener.onPushStarted();
            }
        });
    }

    @Override
    public void enablePush(boolean enable) {
        VerveApplication.getInstance().getEventLogger().logDebugConfig("VervePushUtils-enablePushNotifications", "UrbanAirship enable: " + enable);
        // The SDK is updated first, and the base class records the value afterwards.
        UAirship.shared().q().a(enable);
        UAirship.shared().q().b(enable);
        UAirship.shared().t().a(enable);
        super.enablePush(enable);
    }

    @Override
    void getPushTags(@NonNull PushHandler.GetTagsListener listener) {
        // Passes the SDK's tag set straight to the listener;
        // PushNavigationHandler.handleReceivedTags may add to that set or clear it.
        listener.onTagsReceived(UAirship.shared().q().m());
    }

    @Override
    public void setPushTags(Set<String> tags) {
        // The base class records the tags before they are passed to the SDK.
        super.setPushTags(tags);
        UAirship.shared().q().a(tags);
        if (!UAirship.shared().q().n()) {
            UAirship.shared().q().c(true);
        }
    }

    @Override
    public void setVibrateEnabled(boolean enabled) {
        super.setVibrateEnabled(enabled);
        UAirship.shared().q().f(enabled);
    }

    @Override
    public void setSoundEnabled(boolean enabled) {
        super.setSoundEnabled(enabled);
        UAirship.shared().q().e(enabled);
    }

    @Override
    @NonNull
    public String getTagsKeyString() {
        return URBAN_AIRSHIP_PUSH_TAGS_KEY;
    }

    @Override
    @NonNull
    public String getTagsFallbackKeyString() {
        return "ua_tags";
    }

    @Override
    public int getPushType() {
        // PushNavigationHandler uses this value to choose its Urban Airship tag-parsing branch.
        return PUSH_TYPE_URBAN_AIRSHIP;
    }

    @Override
    String getSettingsHandlerClassName() {
        return "com.garrotor.droid.lockerroom.pushnotifications.UASettingsHandler";
    }

    @Override
    String getNavigationHandlerClassName() {
        return "com.garrotor.droid.lockerroom.pushnotifications.UANavigationHandler";
    }

    @Override
    boolean isStarted() {
        return UAirship.k();
    }
}
