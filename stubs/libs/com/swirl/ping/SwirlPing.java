// Stand-in for Swirl's SwirlPing: keeps whether beacon pinging runs for an application, and its urn and app key.
package com.swirl.ping;

import android.app.Application;

import com.garrotor.advert.config.SwirlConfig;

public class SwirlPing {

    static Application application;
    static String urn;
    static String appKey;

    /** stop */
    public static void a(Application app) {
        if (application == app) {
            application = null;
            urn = null;
            appKey = null;
        }
    }

    /** start */
    public static void a(Application app, SwirlConfig config, String urn, String appKey) {
        if (config.isEnabled()) {
            application = app;
            SwirlPing.urn = urn;
            SwirlPing.appKey = appKey;
        }
    }
}
