package com.garrotor.droid.lockerroom.v2.videoplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;

import com.google.android.b.a.a_2;
import com.google.android.b.ag;
import com.google.android.b.b.ChunkSampleSource;
import com.google.android.b.h.SmoothStreamingChunkSource;
import com.google.android.b.h.SmoothStreamingManifest;
import com.google.android.b.h.SmoothStreamingManifestParser;
import com.google.android.b.h_2;
import com.google.android.b.i.j;
import com.google.android.b.j.l;
import com.google.android.b.j.m;
import com.google.android.b.j.o;
import com.google.android.b.k.h;
import com.google.android.b.r;
import com.google.android.b.s;
import com.google.android.b.v;

import java.io.IOException;

/**
 * A {@link VerveExoPlayer.RendererBuilder} for Smooth Streaming: fetches the manifest, then builds the renderers
 * over its quality levels.
 */
@TargetApi(16)
class ExoSmoothStreamingRendererBuilder implements VerveExoPlayer.RendererBuilder {

    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    private final Context context;
    private final String userAgent;
    private final String url;

    private AsyncRendererBuilder asyncRendererBuilder;

    public ExoSmoothStreamingRendererBuilder(Context context, String userAgent, String url) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void buildRenderers(VerveExoPlayer player) {
        asyncRendererBuilder = new AsyncRendererBuilder(context, userAgent, url, player);
        asyncRendererBuilder.init();
    }

    @Override
    public void cancel() {
        if (asyncRendererBuilder != null) {
            asyncRendererBuilder.cancel();
            asyncRendererBuilder = null;
        }
    }

    private static final class AsyncRendererBuilder implements h.b_2<SmoothStreamingManifest> {

        private final Context context;
        private final VerveExoPlayer player;
        private final h<SmoothStreamingManifest> manifestFetcher;

        private boolean canceled;

        public AsyncRendererBuilder(Context context, String userAgent, String url, VerveExoPlayer player) {
            this.context = context;
            this.player = player;
            manifestFetcher = new h<>(url, new o(context, null, userAgent, true),
                    new SmoothStreamingManifestParser());
        }

        public void init() {
            manifestFetcher.a(player.getMainHandler().getLooper(), this);
        }

        public void cancel() {
            canceled = true;
        }

        @Override
        public void onSingleManifestError(IOException e) {
            if (canceled) {
                return;
            }

            player.onRenderersError(e);
        }

        @Override
        public void onSingleManifest(SmoothStreamingManifest manifest) {
            if (canceled) {
                return;
            }

            Handler mainHandler = player.getMainHandler();
            h_2 loadControl = new h_2(new l(BUFFER_SEGMENT_SIZE));
            m bandwidthMeter = new m(mainHandler, null);

            // Video, audio and text all read the quality levels of the one manifest.
            ChunkSampleSource sampleSource = new ChunkSampleSource(new SmoothStreamingChunkSource(manifest), loadControl,
                    BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);
            v videoRenderer = new v(context, sampleSource, s.a, 1, 5000, mainHandler, player, 50);
            r audioRenderer = new r(sampleSource, s.a, null, true, mainHandler, player, a_2.a(context), 3);
            j textRenderer = new j(sampleSource, player, mainHandler.getLooper());

            ag[] renderers = new ag[4];
            renderers[0] = videoRenderer;
            renderers[1] = audioRenderer;
            renderers[2] = textRenderer;
            player.onRenderers(renderers, bandwidthMeter);
        }
    }
}
