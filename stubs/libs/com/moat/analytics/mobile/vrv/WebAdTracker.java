// Stand-in for Moat's WebAdTracker: marks its web view as tracked.
package com.moat.analytics.mobile.vrv;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class WebAdTracker {

    private final WeakReference<WebView> webView;
    boolean tracking;

    WebAdTracker(WebView webView) {
        this.webView = new WeakReference<WebView>(webView);
    }

    public boolean track() {
        tracking = webView.get() != null;
        return tracking;
    }
}
