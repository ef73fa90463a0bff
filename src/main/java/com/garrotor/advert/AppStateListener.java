package com.garrotor.advert;

import android.app.Activity;

/**
 * Told when the app comes to the foreground.
 */
public interface AppStateListener {

    void onAppStateChanged(Activity activity, boolean firstInit);
}
