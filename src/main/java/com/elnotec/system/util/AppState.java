package com.elnotec.system.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the host app's started activities; the app is in the foreground while one is started.
 */
public final class AppState implements Application.ActivityLifecycleCallbacks {
    private static AppState instance = null;
    private int started = 0;

    public static void register(Application application) {
        if (instance == null) {
            instance = new AppState();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public static void unregister(Application application) {
        if (instance != null) {
            application.unregisterActivityLifecycleCallbacks(instance);
            instance = null;
        }
    }

    public static boolean isInForeground() {
        return instance != null && instance.started > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started = Math.max(0, started - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
