// Stand-in for ExoPlayer r1 com.google.android.exoplayer.MediaCodecVideoTrackRenderer: reports the video size to the surface's owner.
package com.google.android.b;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

import com.google.android.b.k.i;

public class v extends t {

    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener extends t.EventListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    private final EventListener eventListener;
    private Surface surface;

    public v(Context context, SampleSource source, s mediaCodecSelector, int videoScalingMode,
             long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
             int maxDroppedFrameCountToNotify) {
        super(source, mediaCodecSelector, eventHandler);
        this.eventListener = eventListener;
    }

    @Override
    protected boolean handlesTrack(w format) {
        return i.b(format.d);
    }

    @Override
    protected void onPrepared() {
        for (int track = 0; track < getTrackCount(); track++) {
            final w format = getFormat(track);
            if (format.j > 0 && format.k > 0) {
                if (eventHandler != null && eventListener != null) {
                    eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            eventListener.onVideoSizeChanged(format.j, format.k, 0, 1f);
                        }
                    });
                }
                return;
            }
        }
    }

    @Override
    protected void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_SURFACE) {
            surface = (Surface) message;
        }
    }

    public Surface getSurface() {
        return surface;
    }
}
