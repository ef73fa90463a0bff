// Stand-in for mediarouter-v7 MediaRouteButton: a tap connects the first available route of its selector, or goes back to the default route.
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class MediaRouteButton extends ImageButton {

    private MediaRouteSelector selector;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(android.R.drawable.ic_menu_share);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (selector == null) {
            return false;
        }
        MediaRouter router = MediaRouter.getInstance(getContext());
        if (!router.getSelectedRoute().l()) {
            router.selectRoute(router.getDefaultRoute());
            return true;
        }
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (!route.l() && route.h() && route.matchesSelector(selector)) {
                router.selectRoute(route);
                return true;
            }
        }
        return false;
    }
}
