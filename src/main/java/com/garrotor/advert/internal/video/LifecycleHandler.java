package com.garrotor.advert.internal.video;

/**
 * Pauses, resumes and destroys a {@link VideoWebView} with its activity. A configuration change
 * neither pauses nor destroys it, so playback goes on in the recreated activity.
 */
class LifecycleHandler {

    private final VideoWebView webView;
    private boolean stopped;

    LifecycleHandler(VideoWebView webView) {
        this.webView = webView;
        VideoPlaybackManager.getInstance().register(webView);
    }

    void handle(boolean needToDestroy, boolean pause, int changingConfigurations) {
        if (stopped || changingConfigurations != 0) {
            return;
        }
        if (needToDestroy) {
            stop();
            webView.destroy();
        } else if (pause) {
            webView.pauseUnlessFullscreen();
        }
    }

    void resume() {
        if (!stopped) {
            webView.resumeIfPaused();
        }
    }

    void stop() {
        stopped = true;
        VideoPlaybackManager.getInstance().unregister(webView);
    }
}
