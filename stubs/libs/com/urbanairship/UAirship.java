// Stand-in for Urban Airship's UAirship: takes off once and holds the push, location and inbox managers.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.urbanairship.location.UALocationManager;
import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushInbox;

public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sharedAirship;

    private final AirshipConfigOptions options;
    private final PushManager pushManager;
    private final UALocationManager locationManager;
    private final RichPushInbox inbox;

    private UAirship(Application application, AirshipConfigOptions options) {
        Context context = application.getApplicationContext();
        this.options = options;
        this.pushManager = new PushManager(context);
        this.locationManager = new UALocationManager(context);
        this.inbox = new RichPushInbox(context);
    }

    /**
     * Takes off once; the callback runs on the main thread once the airship is ready.
     */
    public static void takeOff(Application application, AirshipConfigOptions options, final OnReadyCallback callback) {
        if (options == null || !options.isValid()) {
            throw new IllegalArgumentException("Application configuration is invalid.");
        }
        final UAirship airship;
        synchronized (UAirship.class) {
            if (sharedAirship == null) {
                sharedAirship = new UAirship(application, options);
                sharedAirship.pushManager.init();
            }
            airship = sharedAirship;
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onAirshipReady(airship);
                }
            });
        }
    }

    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return sharedAirship;
    }

    /** isFlying */
    public static synchronized boolean k() {
        return sharedAirship != null;
    }

    /** getPushManager */
    public PushManager q() {
        return pushManager;
    }

    /** getLocationManager */
    public UALocationManager t() {
        return locationManager;
    }

    public RichPushInbox getInbox() {
        return inbox;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return options;
    }
}
