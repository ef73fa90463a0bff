package com.garrotor.advert.internal.video;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the live video web views, so that one going full screen can pause the others.
 */
class VideoPlaybackManager {

    private static final VideoPlaybackManager INSTANCE = new VideoPlaybackManager();

    private final List<WeakReference<VideoWebView>> webViews = new ArrayList<WeakReference<VideoWebView>>();

    static VideoPlaybackManager getInstance() {
        return INSTANCE;
    }

    synchronized void register(VideoWebView webView) {
        webViews.add(new WeakReference<VideoWebView>(webView));
    }

    synchronized void unregister(VideoWebView webView) {
        for (int i = webViews.size() - 1; i >= 0; i--) {
            VideoWebView view = webViews.get(i).get();
            if (view == null || view == webView) {
                webViews.remove(i);
            }
        }
    }

    synchronized void pauseAll() {
        for (WeakReference<VideoWebView> ref : webViews) {
            VideoWebView webView = ref.get();
            if (webView != null && !webView.isDestroyed()) {
                webView.loadUrl("javascript:(function(){var m=document.querySelectorAll('video,audio');"
                        + "for(var i=0;i<m.length;i++){m[i].pause();}})();");
            }
        }
    }
}
