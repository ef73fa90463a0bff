/*
 * Forwards the Cast SDK's application-disconnected event and its status code to the owning
 * CastManager.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer.cast;

import com.google.android.gms.cast.Cast;

class CastListener extends Cast.Listener {
    private CastManager castManager;

    public CastListener(CastManager castManager){
        this.castManager = castManager;
    }

    @Override
    public void onApplicationDisconnected(int statusCode) {
        castManager.onApplicationDisconnected(statusCode);
    }
}
