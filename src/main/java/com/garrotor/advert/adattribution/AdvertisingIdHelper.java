package com.garrotor.advert.adattribution;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.garrotor.advert.VerveLog;
import com.garrotor.advert.payload.AdvertisingIdInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Fetches the Play services advertising id off the main thread and keeps it in the preferences, so
 * the SDK can read the last one at any time.
 */
public class AdvertisingIdHelper {

    public interface AdvertisingIdCallback {
        void onFetched(AdvertisingIdInfo info);
    }

    private static final String PREFS = "verveapi_adid";
    // Source "1": the advertising id of Play services
    private static final String SOURCE_PLAY_SERVICES = "1";

    /**
     * Fetches the id on a background thread, stores it and hands it to the callback on the main
     * thread. When Play services can't answer, the stored info is handed on.
     */
    public void fetchAdvertisingId(final Context context, VerveSupportService service, final AdvertisingIdCallback callback) {
        final Context appContext = context.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    store(appContext, info.getId(), info.isLimitAdTrackingEnabled());
                } catch (Exception e) {
                    VerveLog.logWarning("Advertising id not available: " + e);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFetched(readStoredInfo(appContext));
                        }
                    }
                });
            }
        }, "AdvertisingIdHelper").start();
    }

    @SuppressLint("ApplySharedPref")
    private static void store(Context context, String id, boolean latEnabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("deviceId", id)
                .putBoolean("latEnabled", latEnabled)
                .putString("source", SOURCE_PLAY_SERVICES)
                .commit();
    }

    /**
     * @return the last fetched info; without one, no id and limit-ad-tracking off
     */
    public static AdvertisingIdInfo readStoredInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AdvertisingIdInfo info = new AdvertisingIdInfo();
        info.deviceId = prefs.getString("deviceId", null);
        info.latEnabled = prefs.getBoolean("latEnabled", false);
        info.source = prefs.getString("source", null);
        return info;
    }
}
