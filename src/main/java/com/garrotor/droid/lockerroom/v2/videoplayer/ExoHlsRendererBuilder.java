/*
 * Builds the renderers for an HLS URL in two steps. buildRenderers starts an AsyncRendererBuilder
 * that fetches the manifest through a parser, and when the manifest arrives the video, audio,
 * metadata and text renderers are created and handed to VerveExoPlayer. A manifest error goes to
 * player.onRenderersError instead. cancel sets a flag on the pending builder so a late callback
 * does nothing, and drops the reference.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;

import com.google.android.b.a.a_2;
import com.google.android.b.ac;
import com.google.android.b.ag;
import com.google.android.b.f.b_2;
import com.google.android.b.f.c_2;
import com.google.android.b.f.e_2;
import com.google.android.b.f.i;
import com.google.android.b.f.j;
import com.google.android.b.g.d_2;
import com.google.android.b.h_2;
import com.google.android.b.i.a.f_2;
import com.google.android.b.j.l;
import com.google.android.b.j.m;
import com.google.android.b.j.o;
import com.google.android.b.k.h;
import com.google.android.b.r;
import com.google.android.b.s;
import com.google.android.b.v;

import java.io.IOException;

/**
 * A {@link VerveExoPlayer.RendererBuilder} for HLS.
 */
@TargetApi(16)
class ExoHlsRendererBuilder implements VerveExoPlayer.RendererBuilder {

    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;
    /**
     * Used only when a separate text sample source is built: 64 × 1024 × 2 = 131,072 bytes,
     * against 16,777,216 for the video sample source.
     */
    private static final int TEXT_BUFFER_SEGMENT_COUNT = 2;

    private final Context context;
    private final String userAgent;
    private final String url;

    /**
     * Holds the builder started by the latest buildRenderers call; null before the first call and
     * after cancel.
     */
    private AsyncRendererBuilder asyncRendererBuilder;

    public ExoHlsRendererBuilder(Context context, String userAgent, String url) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void buildRenderers(VerveExoPlayer player) {
        // Each call replaces the field, so cancel only reaches the builder created most recently.
        asyncRendererBuilder = new AsyncRendererBuilder(context, userAgent, url,
                player);
        asyncRendererBuilder.init();
    }

    @Override
    public void cancel() {
        if (asyncRendererBuilder != null) {
            asyncRendererBuilder.cancel();
            // Cleared so that a second cancel does nothing.
            asyncRendererBuilder = null;
        }
    }

    private static final class AsyncRendererBuilder
            implements h.b_2<com.google.android.b.f.h> {

        private final Context context;
        private final String userAgent;
        private final String url;
        private final VerveExoPlayer player;
        private final h<com.google.android.b.f.h> manifestFetcher;

        /**
         * Set by cancel; both manifest callbacks check it first and return without touching the
         * player.
         */
        private boolean canceled;

        public AsyncRendererBuilder(Context context, String userAgent, String url,
                VerveExoPlayer player) {
            this.context = context;
            this.userAgent = userAgent;
            this.url = url;
            this.player = player;
            i manifestParser = new i();
            // The data source factory here is given null where the sample-source factories below
            // are given bandwidthMeter.
            manifestFetcher = new h<>(url, new o(context, null,
                    userAgent, true), manifestParser);
        }

        public void init() {
            // Passes the player's main looper and this object, as the listener, to
            // manifestFetcher; the onSingleManifest and onSingleManifestError overrides below are
            // that listener's methods, so init must be called after construction.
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
        public void onSingleManifest(com.google.android.b.f.h manifest) {
            if (canceled) {
                return;
            }

            Handler mainHandler = player.getMainHandler();
            // One loadControl and one bandwidthMeter are shared by the video sample source and,
            // when built, the text sample source.
            h_2 loadControl = new h_2(new l(BUFFER_SEGMENT_SIZE));
            m bandwidthMeter = new m();

            com.google.android.b.f.l playlistParser = new com.google.android.b.f.l();

            int mainDataSpec = 1;

            // Build the video renderer.
            o videoDataSourceFactory = new o(context, bandwidthMeter,
                    userAgent, true);
            c_2 videoChunkSource = new c_2(true, videoDataSourceFactory, url,
                    manifest, b_2.a(context), bandwidthMeter, playlistParser, mainDataSpec);
            // videoSampleSource, sized 16,777,216 bytes, feeds the video renderer and also the
            // audio and metadata renderers below, plus the text renderer when no separate text
            // source is built.
            j videoSampleSource = new j(videoChunkSource, loadControl,
                    BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT, mainHandler, player, 0);
            v videoRenderer = new v(context, videoSampleSource,
                    s.a, 1, 5000, mainHandler, player, 50);

            // Build the audio renderer.
            r audioRenderer = new r(videoSampleSource,
                    s.a, null, true, player.getMainHandler(), player,
                    a_2.a(context), 3);

            // Build the metadata renderer.
            d_2 metadataRenderer = new d_2<>(videoSampleSource,
                    new com.google.android.b.g.b_2(), player, mainHandler.getLooper());

            // Build the text renderer.
            boolean phoneOnly = manifest instanceof e_2;
            ac textRenderer;
            // phoneOnly is true only when the manifest is an e_2; a separate text chunk source is
            // built only if that manifest's b field is non-empty, otherwise the text renderer
            // reads videoSampleSource.
            if (phoneOnly && !((e_2)manifest).b.isEmpty()) {
                o textDataSourceFactory = new o(context, bandwidthMeter,
                        userAgent, true);
                // Takes false as its first argument where the video chunk source takes true; it
                // gets its own data source factory but shares bandwidthMeter, playlistParser and
                // mainDataSpec.
                c_2 textChunkSource = new c_2(false, textDataSourceFactory, url,
                        manifest, b_2.a(), bandwidthMeter, playlistParser, mainDataSpec);
                j textSampleSource = new j(textChunkSource, loadControl,
                        BUFFER_SEGMENT_SIZE * TEXT_BUFFER_SEGMENT_COUNT, mainHandler, player, 2);
                textRenderer = new com.google.android.b.i.j(textSampleSource, player,
                        mainHandler.getLooper());
            } else {
                textRenderer = new f_2(videoSampleSource, player,
                        mainHandler.getLooper());
            }

            // Invoke the callback.
            ag[] renderers = new ag[4];
            // Index 3 gets the metadata renderer here; the order of assignment does not matter
            // because each index is written once before onRenderers.
            renderers[0] = videoRenderer;
            renderers[1] = audioRenderer;
            renderers[3] = metadataRenderer;
            renderers[2] = textRenderer;
            player.onRenderers(renderers, bandwidthMeter);
        }

    }

}
