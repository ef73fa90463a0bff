package com.garrotor.droid.lockerroom.v2.videoplayer;

import android.content.Context;

import com.google.android.b.b.ChunkSource;
import com.google.android.b.c.DashChunkSource;
import com.google.android.b.c.a.MediaPresentationDescription;
import com.google.android.b.c.a.MediaPresentationDescriptionParser;
import com.google.android.b.k.h;

/**
 * A {@link VerveExoPlayer.RendererBuilder} for DASH: its renderers read the MPD's representations.
 */
class ExoDashRendererBuilder extends ExoChunkRendererBuilder<MediaPresentationDescription> {

    public ExoDashRendererBuilder(Context context, String userAgent, String url) {
        super(context, userAgent, url);
    }

    @Override
    protected h.Parser<MediaPresentationDescription> createParser() {
        return new MediaPresentationDescriptionParser();
    }

    @Override
    protected ChunkSource createChunkSource(MediaPresentationDescription manifest) {
        return new DashChunkSource(manifest);
    }
}
