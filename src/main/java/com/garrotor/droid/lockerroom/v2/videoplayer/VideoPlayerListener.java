/*
 * Callbacks a video player uses to report buffering, playback, pause, resume, end and error
 * events.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer;

public interface VideoPlayerListener {
    void onBufferingStart();
    void onBufferingEnd();
    void onVideoEnterPlayMode();
    void onVideoPlayEnd();
    void onVideoResumed(boolean wait);
    void onVideoPaused();
    void onError(String error);
}
