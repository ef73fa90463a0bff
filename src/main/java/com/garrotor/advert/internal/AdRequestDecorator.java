package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.garrotor.advert.adattribution.AdvertisingIdHelper;
import com.garrotor.advert.payload.AdvertisingIdInfo;

/**
 * Puts the device identifiers kept in the "verveapi" preferences on a request: the advertising id
 * (or the Android id when there is none) as the publisher id "ui", and its source as "uis".
 */
public class AdRequestDecorator {

    private static final String KEY_UI = "ui";
    private static final String KEY_UIS = "uis";

    public void decorate(BaseRequest request, Context context) {
        decorate(request, context, context.getSharedPreferences("verveapi", Context.MODE_PRIVATE));
    }

    public void decorate(BaseRequest request, Context context, SharedPreferences preferences) {
        if (!preferences.contains(KEY_UI)) {
            updateDeviceInfo(context, preferences, false);
        }
        decorate(request, preferences);
    }

    public void decorate(BaseRequest request, SharedPreferences preferences) {
        request.setPublisherId(preferences.getString(KEY_UI, null));
        request.setSessionId(preferences.getString(KEY_UIS, null));
    }

    /**
     * Stores the identifiers from the advertising id the support service fetched last. Without one,
     * the Android id stands in (source "2"); a stored id is kept unless forced.
     */
    @SuppressLint({"ApplySharedPref", "HardwareIds"})
    public void updateDeviceInfo(Context context, SharedPreferences preferences, boolean force) {
        if (!force && preferences.contains(KEY_UI)) {
            return;
        }
        AdvertisingIdInfo info = AdvertisingIdHelper.readStoredInfo(context);
        String id = info.deviceId;
        String source = info.source;
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            source = "2";
        }
        if (!TextUtils.isEmpty(id)) {
            preferences.edit().putString(KEY_UI, id).putString(KEY_UIS, source).commit();
        }
    }
}
