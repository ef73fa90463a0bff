package com.garrotor.advert;

import android.app.Activity;

/**
 * Told when the app goes to the background (activity null) or comes back (the resumed activity).
 */
public interface AppBackgroundListener {

    void onAppBackgroundStateChanged(Activity activity);
}
