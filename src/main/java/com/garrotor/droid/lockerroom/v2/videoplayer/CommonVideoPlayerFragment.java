/*
 * Abstract base fragment whose subclasses report playback duration, position, playing state and
 * the video and view sizes, and implement a retry through tryAgain.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer;

import android.graphics.Point;

import com.garrotor.droid.lockerroom.v2.fragments.VerveFragment;

public abstract class CommonVideoPlayerFragment extends VerveFragment {

    abstract public int getVideoDuration();
    abstract public long getVideoCurrentPosition();
    abstract public boolean isVideoPlaying();
    abstract public Point getVideoSize();
    abstract public Point getVideoViewSize();

    protected abstract void tryAgain();
}
