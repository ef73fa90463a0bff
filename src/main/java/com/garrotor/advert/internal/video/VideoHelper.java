package com.garrotor.advert.internal.video;

import android.content.Context;

/**
 * Builds the parts of a {@link VideoWebView}: its context, lifecycle handler and full-screen view
 * delegate.
 */
class VideoHelper {

    static Context wrapContext(Context context) {
        return new VideoWebViewContext(context);
    }

    static LifecycleHandler createLifecycleHandler(Context context, VideoWebView webView) {
        return new LifecycleHandler(webView);
    }

    static CustomViewDelegate createCustomViewDelegate(VideoWebChromeClient chromeClient) {
        return new PausingCustomViewHandler(chromeClient);
    }
}
