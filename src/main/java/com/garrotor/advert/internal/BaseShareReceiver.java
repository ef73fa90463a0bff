package com.garrotor.advert.internal;

import android.content.BroadcastReceiver;

/**
 * Receives the result of the storage permission request of a share, keeping the shared url.
 */
abstract class BaseShareReceiver extends BroadcastReceiver {

    protected String url;

    public void setUrl(String url) {
        this.url = url;
    }
}
