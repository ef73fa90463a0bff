package com.garrotor.droid.lockerroom.v2.videoplayer.cast;

/**
 * Hears that a Cast route became available.
 */
public interface CastManagerRouteListener {
    void onNewRouteAdded();
}
