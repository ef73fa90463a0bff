package com.garrotor.advert.internal.video;

/**
 * Told when an HTML5 video of an ad enters or leaves full screen.
 */
public interface VisibilityListener {

    void onEnterFullscreen();

    void onExitFullscreen();
}
