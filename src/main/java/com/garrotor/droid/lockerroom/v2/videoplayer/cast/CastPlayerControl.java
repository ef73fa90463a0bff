package com.garrotor.droid.lockerroom.v2.videoplayer.cast;

/**
 * Player control for the video on the Cast receiver. The playing state follows the receiver's
 * status updates through setPlaying.
 */
public class CastPlayerControl {

    private boolean playing;

    public void start() {
        playing = true;
        CastManager.getInstance().play();
    }

    public void pause() {
        playing = false;
        CastManager.getInstance().pause();
    }

    public void seekTo(int position) {
        CastManager.getInstance().seekTo(position);
    }

    public int getDuration() {
        return (int) Math.max(0, CastManager.getInstance().getMediaDuration());
    }

    public int getCurrentPosition() {
        return (int) CastManager.getInstance().getCurrentMediaPosition();
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
