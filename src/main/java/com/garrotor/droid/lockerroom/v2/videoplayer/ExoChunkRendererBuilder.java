package com.garrotor.droid.lockerroom.v2.videoplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;

import com.google.android.b.a.a_2;
import com.google.android.b.ag;
import com.google.android.b.b.ChunkSampleSource;
import com.google.android.b.b.ChunkSource;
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
 * A {@link VerveExoPlayer.RendererBuilder} for adaptive streams: fetches the manifest, then builds the renderers
 * over the chunk source of its streams. Subclasses name the manifest's parser and chunk source.
 */
@TargetApi(16)
abstract class ExoChunkRendererBuilder<M> implements VerveExoPlayer.RendererBuilder {

    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    private final Context context;
    private final String userAgent;
    private final String url;

    private AsyncRendererBuilder asyncRendererBuilder;

    protected ExoChunkRendererBuilder(Context context, String userAgent, String url) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
    }

    protected abstract h.Parser<M> createParser();

    protected abstract ChunkSource createChunkSource(M manifest);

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

    private final class AsyncRendererBuilder implements h.b_2<M> {

        private final Context context;
        private final VerveExoPlayer player;
        private final h<M> manifestFetcher;

        private boolean canceled;

        public AsyncRendererBuilder(Context context, String userAgent, String url, VerveExoPlayer player) {
            this.context = context;
            this.player = player;
            manifestFetcher = new h<>(url, new o(context, null, userAgent, true),
                    createParser());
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
        public void onSingleManifest(M manifest) {
            if (canceled) {
                return;
            }

            Handler mainHandler = player.getMainHandler();
            h_2 loadControl = new h_2(new l(BUFFER_SEGMENT_SIZE));
            m bandwidthMeter = new m(mainHandler, null);

            // Video, audio and text all read the streams of the one manifest.
            ChunkSampleSource sampleSource = new ChunkSampleSource(createChunkSource(manifest), loadControl,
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
