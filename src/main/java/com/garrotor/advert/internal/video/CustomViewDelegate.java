package com.garrotor.advert.internal.video;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Shows the full-screen custom view of an HTML5 video in its own activity.
 */
public interface CustomViewDelegate {

    void showCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void removeCustomView();

    boolean attachCustomViewTo(ExternalActivity activity);

    void hideCustomView();

    void pauseVideo();
}
