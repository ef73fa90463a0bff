package com.garrotor.droid.lockerroom.v2.videoplayer.cast;

import android.support.v7.media.MediaRouter;

import com.garrotor.droid.lockerroom.common.Logger;
import com.google.android.gms.cast.CastDevice;

/**
 * Connects CastManager to the routes: a selected route is connected and remembered for
 * reconnection, an unselected one disconnected, and the remembered route is selected again when
 * it reappears during a reconnection.
 */
class CastMediaRouterCallback extends MediaRouter.Callback {

    private final CastManager castManager;

    CastMediaRouterCallback(CastManager castManager) {
        this.castManager = castManager;
    }

    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
        Logger.logDebug("CastMediaRouterCallback onRouteAdded: " + route.getName());
        castManager.onNewRouteAdded();
        if (castManager.getReconnectionStatus() == ReconnectionStatus.IN_PROGRESS
                && route.getId().equals(castManager.getPreferences().getStringFromPreference(CastManager.routeIdKey))) {
            router.selectRoute(route);
        }
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        if (route.l()) {
            return;
        }
        castManager.getPreferences().saveStringToPreference(CastManager.routeIdKey, route.getId());
        castManager.onRouteSelected(CastDevice.getFromBundle(route.getExtras()));
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
        if (!route.l()) {
            castManager.onRouteUnselected();
        }
    }
}
