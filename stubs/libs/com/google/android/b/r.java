// Stand-in for ExoPlayer r1 com.google.android.exoplayer.MediaCodecAudioTrackRenderer.
package com.google.android.b;

import android.os.Handler;

import com.google.android.b.k.i;

public class r extends t {

    public interface EventListener extends t.EventListener {
    }

    public r(SampleSource source, s mediaCodecSelector, Object drmSessionManager, boolean playClearSamplesWithoutKeys,
             Handler eventHandler, EventListener eventListener, com.google.android.b.a.a_2 audioCapabilities, int streamType) {
        super(source, mediaCodecSelector, eventHandler);
    }

    @Override
    protected boolean handlesTrack(w format) {
        return i.a(format.d);
    }
}
