package com.garrotor.advert.internal.video;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Context of a {@link VideoWebView}: the application context, whose "audio" and "window" services
 * come from the web view's activity and full-screen activity.
 */
class VideoWebViewContext extends ContextWrapper {

    private VideoWebView webView;

    VideoWebViewContext(Context base) {
        super(base);
    }

    void attachWebView(VideoWebView webView) {
        this.webView = webView;
    }

    @Override
    public Object getSystemService(String name) {
        Object service = webView != null ? webView.getSystemServiceByName(name) : null;
        return service != null ? service : super.getSystemService(name);
    }
}
