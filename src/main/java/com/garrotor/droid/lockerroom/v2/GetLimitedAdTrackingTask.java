/*
 * Reads the device's advertising ID and limit-ad-tracking flag through Play Services on a
 * background thread, then passes them to the callback on the main thread unless the activity is
 * finishing.
 */
package com.garrotor.droid.lockerroom.v2;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.garrotor.droid.lockerroom.common.Logger;

public class GetLimitedAdTrackingTask extends AsyncTask<Void, Void, GetLimitedAdTrackingTask.LatInfo> {

    private Activity activity;
    private LimitedAdTrackingCallback callback;

    public GetLimitedAdTrackingTask(Activity activity, LimitedAdTrackingCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected LatInfo doInBackground(Void... params) {
        LatInfo info = new LatInfo();
        AdvertisingIdClient.Info idInfo = null;

        // If the lookup throws, for example because Play Services is unavailable, the warning is
        // logged and info keeps its defaults (limitedAdTracking false, id null), so the callback
        // still receives an object.
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
        } catch (Exception e) {
            Logger.logWarning("GooglePlayServices not available", e);
        }

        if (idInfo != null) {
            info.limitedAdTracking = idInfo.isLimitAdTrackingEnabled();
            info.id = idInfo.getId();
        }

        return info;
    }

    @Override
    protected void onPostExecute(LatInfo result) {
        // The result is dropped when the activity is finishing or no callback was given.
        if (!activity.isFinishing() && callback != null) {
            callback.onSuccess(result);
        }
    }

    public class LatInfo {
        public boolean limitedAdTracking;
        public String id;
    }

    public interface LimitedAdTrackingCallback {
        void onSuccess(LatInfo info);
    }
}
