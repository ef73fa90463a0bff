package com.garrotor.droid.lockerroom.v2.videoplayer;

import android.content.Context;

import com.google.android.b.b.ChunkSource;
import com.google.android.b.h.SmoothStreamingChunkSource;
import com.google.android.b.h.SmoothStreamingManifest;
import com.google.android.b.h.SmoothStreamingManifestParser;
import com.google.android.b.k.h;

/**
 * A {@link VerveExoPlayer.RendererBuilder} for Smooth Streaming: its renderers read the manifest's quality levels.
 */
class ExoSmoothStreamingRendererBuilder extends ExoChunkRendererBuilder<SmoothStreamingManifest> {

    public ExoSmoothStreamingRendererBuilder(Context context, String userAgent, String url) {
        super(context, userAgent, url);
    }

    @Override
    protected h.Parser<SmoothStreamingManifest> createParser() {
        return new SmoothStreamingManifestParser();
    }

    @Override
    protected ChunkSource createChunkSource(SmoothStreamingManifest manifest) {
        return new SmoothStreamingChunkSource(manifest);
    }
}
