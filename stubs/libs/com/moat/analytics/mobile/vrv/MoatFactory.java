// Stand-in for Moat's MoatFactory: creates web ad trackers for an activity.
package com.moat.analytics.mobile.vrv;

import android.app.Activity;
import android.webkit.WebView;

public class MoatFactory {

    private final Activity activity;

    private MoatFactory(Activity activity) {
        this.activity = activity;
    }

    public static MoatFactory create(Activity activity) {
        return new MoatFactory(activity);
    }

    public WebAdTracker createWebAdTracker(WebView webView) {
        return new WebAdTracker(webView);
    }
}
