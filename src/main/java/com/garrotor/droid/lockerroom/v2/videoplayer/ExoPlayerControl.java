/*
 * Wraps the parent player control so each playback call goes either to the local player through
 * the superclass or, while casting, to a CastPlayerControl. It also tells a VideoViewStateListener
 * about pauses and starts. A videoAtEnd flag makes the next start rewind to 0 and begin again
 * after a 500 ms delay; any seek clears that flag. setCasting switches between the two targets and
 * passes the cast position back to the local player when casting stops.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer;

import android.os.Handler;

import com.google.android.b.k.o;
import com.google.android.b.k_2;
import com.garrotor.droid.lockerroom.v2.videoplayer.cast.CastPlayerControl;

public class ExoPlayerControl extends o implements VideoPlayerControlHandler.PlayerControlHandlerInterface {

    private static final int START_DELAY_MS = 500;
    private k_2 exoPlayer;
    private CastPlayerControl castPlayerControl;
    /**
     * Optional; every callback checks it for null.
     */
    private VideoPlayerFragment.VideoViewStateListener videoStateListener;

    private boolean videoAtEnd;

    public ExoPlayerControl(k_2 exoPlayer, VideoPlayerFragment.VideoViewStateListener videoStateListener) {
        super(exoPlayer);

        this.exoPlayer = exoPlayer;
        this.videoStateListener = videoStateListener;
    }

    @Override
    public void pause() {
        if (castPlayerControl == null) {
            super.pause();
        } else {
            castPlayerControl.pause();
        }

        if ( videoStateListener != null ) {
            videoStateListener.onPause();
        }
    }

    @Override
    public void start() {

        // At the end, the local path seeks to 0, which also clears videoAtEnd, then calls start
        // again after 500 ms; that second call takes the else branch and reports the start.
        if ( videoAtEnd ) {
            videoAtEnd = false;

            if (castPlayerControl == null) {
                seekTo( 0 );
                // new Handler() binds to the calling thread's Looper, so start must run on a
                // thread that has one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        start();
                    }
                }, START_DELAY_MS);
            } else {
                castPlayerControl.start();
            }

        } else {
            if (castPlayerControl == null) {
                super.start();
            } else {
                castPlayerControl.start();
            }

            reportStart(true);
        }
    }

    public void reportStart(boolean pressedPlay) {
        if ( videoStateListener != null ) {
            videoStateListener.onStart(pressedPlay);
        }
    }

    @Override
    public void seekTo(int msec) {
        seekInternalTo(msec);
    }

    @Override
    public void setCasting( boolean isCasting ) {
        // Both branches check the current state, so repeated calls with the same value do nothing;
        // a non-null castPlayerControl is what every other method treats as casting.
        if ( isCasting && castPlayerControl == null ) {
            exoPlayer.e();
            castPlayerControl = new CastPlayerControl();
        } else if ( !isCasting && castPlayerControl != null ) {
            // The cast position is read before the reference is dropped, then passed to
            // exoPlayer.a.
            int pos = castPlayerControl.getCurrentPosition();
            castPlayerControl = null;
            exoPlayer.a(pos);
        }
    }

    public void setVideoAtEnd( boolean videoAtEnd ) {
        // Calls the parent's pause directly, so neither castPlayerControl nor
        // videoStateListener.onPause is involved.
        super.pause();
        this.videoAtEnd = videoAtEnd;
    }

    public boolean isVideoAtEnd() {
        return videoAtEnd;
    }

    /**
     * Uses the same seek-then-start sequence as the end-of-video path in start, with the 500 ms
     * delay before start.
     */
    public void startFromPosition( int pos ) {
        seekTo(pos);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                start();
            }
        }, START_DELAY_MS);
    }

    public void seekInternalTo(int msec) {
        videoAtEnd = false;

        if (castPlayerControl == null) {
            super.seekTo(msec);
        } else {
            castPlayerControl.seekTo(msec);
        }
    }

    @Override
    public int getDuration() {
        return castPlayerControl == null ? super.getDuration() : castPlayerControl.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return castPlayerControl == null ? super.getCurrentPosition() : castPlayerControl.getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        return castPlayerControl == null ? super.isPlaying() : castPlayerControl.isPlaying();
    }

    /**
     * Reaches only the cast control; with no cast in progress the call has no effect.
     */
    public void setPlaying(boolean playing) {
        if (castPlayerControl != null) {
            castPlayerControl.setPlaying( playing );
        }
    }
}
