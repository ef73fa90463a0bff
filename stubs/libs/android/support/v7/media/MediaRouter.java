// Stand-in for mediarouter-v7 MediaRouter: the device's routes (the default one and those a route provider publishes) and the selected one.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_UNFILTERED_EVENTS = 2;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final String id;
        private final String name;
        private final List<String> controlCategories;
        private final Bundle extras;
        private final boolean isDefault;
        private boolean enabled = true;

        RouteInfo(String id, String name, List<String> controlCategories, Bundle extras, boolean isDefault) {
            this.id = id;
            this.name = name;
            this.controlCategories = controlCategories;
            this.extras = extras;
            this.isDefault = isDefault;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Bundle getExtras() {
            return extras;
        }

        /** isDefault */
        public boolean l() {
            return isDefault;
        }

        /** isEnabled */
        public boolean h() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : selector.getControlCategories()) {
                if (controlCategories.contains(category)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final class CallbackRecord {
        final MediaRouteSelector selector;
        final Callback callback;
        final int flags;

        CallbackRecord(MediaRouteSelector selector, Callback callback, int flags) {
            this.selector = selector;
            this.callback = callback;
            this.flags = flags;
        }

        boolean wants(RouteInfo route) {
            return (flags & CALLBACK_FLAG_UNFILTERED_EVENTS) != 0 || route.matchesSelector(selector);
        }
    }

    private static MediaRouter instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<RouteInfo> routes = new ArrayList<>();
    private final List<CallbackRecord> callbacks = new ArrayList<>();
    private final RouteInfo defaultRoute;
    private RouteInfo selectedRoute;

    private MediaRouter() {
        defaultRoute = new RouteInfo("DEFAULT_ROUTE", "Phone",
                Collections.singletonList("android.media.intent.category.LIVE_AUDIO"), new Bundle(), true);
        routes.add(defaultRoute);
        selectedRoute = defaultRoute;
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        removeCallback(callback);
        callbacks.add(new CallbackRecord(selector, callback, flags));
    }

    public void removeCallback(Callback callback) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).callback == callback) {
                callbacks.remove(i);
            }
        }
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(routes);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /**
     * The selection takes effect at once; the callbacks hear of it on the main thread afterwards.
     */
    public void selectRoute(final RouteInfo route) {
        if (route == selectedRoute || !routes.contains(route)) {
            return;
        }
        final RouteInfo previous = selectedRoute;
        selectedRoute = route;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CallbackRecord record : new ArrayList<>(callbacks)) {
                    if (record.wants(previous)) {
                        record.callback.onRouteUnselected(MediaRouter.this, previous);
                    }
                    if (record.wants(route)) {
                        record.callback.onRouteSelected(MediaRouter.this, route);
                    }
                }
            }
        });
    }

    /**
     * What a route provider does when it discovers a device: the route is announced to the
     * callbacks on the main thread.
     */
    public RouteInfo publishRoute(String id, String name, List<String> controlCategories, Bundle extras) {
        final RouteInfo route = new RouteInfo(id, name, new ArrayList<>(controlCategories), extras, false);
        routes.add(route);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CallbackRecord record : new ArrayList<>(callbacks)) {
                    if (record.wants(route)) {
                        record.callback.onRouteAdded(MediaRouter.this, route);
                    }
                }
            }
        });
        return route;
    }

    public void removeRoute(RouteInfo route) {
        if (route.l() || !routes.remove(route)) {
            return;
        }
        if (selectedRoute == route) {
            selectRoute(defaultRoute);
        }
        for (CallbackRecord record : new ArrayList<>(callbacks)) {
            if (record.wants(route)) {
                record.callback.onRouteRemoved(this, route);
            }
        }
    }
}
