/*
 * Variant of CustomViewHandler that asks VideoPlaybackManager to pause all playback before each
 * fullscreen request, then runs the normal show logic.
 */
package com.garrotor.advert.internal.video;

import android.view.View;
import android.webkit.WebChromeClient;

public class PausingCustomViewHandler extends CustomViewHandler {

    public PausingCustomViewHandler(final VideoWebChromeClient chromeClient) {
        super(chromeClient);
    }

    @Override
    public void showCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
        VideoPlaybackManager.getInstance().pauseAll();
        super.showCustomView(view, callback);
    }
}
