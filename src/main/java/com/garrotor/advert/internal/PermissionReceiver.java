package com.garrotor.advert.internal;

import android.content.BroadcastReceiver;

/**
 * Receives the result of a permission request, keeping the uri of the action that waits for it.
 */
abstract class PermissionReceiver extends BroadcastReceiver {

    protected String pendingUri;

    void setPendingUri(String pendingUri) {
        this.pendingUri = pendingUri;
    }
}
