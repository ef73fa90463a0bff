/*
 * Builds the renderers for a single media URL and hands them to VerveExoPlayer in one synchronous
 * call, so cancel has nothing to stop. The video, audio and text renderers all read from the same
 * sampleSource. That source is fed by a data source factory tied to bandwidthMeter and the user
 * agent.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;

import com.google.android.b.a.a_2;
import com.google.android.b.ag;
import com.google.android.b.e.h;
import com.google.android.b.i.j;
import com.google.android.b.j.l;
import com.google.android.b.j.m;
import com.google.android.b.j.o;
import com.google.android.b.r;
import com.google.android.b.s;
import com.google.android.b.v;

/**
 * A {@link VerveExoPlayer.RendererBuilder} for streams read through an extractor sample source.
 */
@TargetApi(16)
public class ExoExtractorRendererBuilder implements VerveExoPlayer.RendererBuilder {

    /**
     * Multiplied by the segment count of 256 in buildRenderers, giving 64 × 1024 × 256 =
     * 16,777,216 bytes as the sampleSource buffer argument.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;

    private final Context context;
    private final String userAgent;
    private final Uri videoUri;

    public ExoExtractorRendererBuilder(Context context, String userAgent, String videoUrl) {
        this.context = context;
        this.userAgent = userAgent;
        this.videoUri = Uri.parse(videoUrl);
    }

    @Override
    public void buildRenderers(VerveExoPlayer player) {
        l allocator = new l(BUFFER_SEGMENT_SIZE);

        final int BUFFER_SEGMENT_COUNT = 256;
        // Given the player's main handler; the same bandwidthMeter goes to the data source factory
        // and to player.onRenderers.
        m bandwidthMeter = new m(player.getMainHandler(), null);
        o dataSourceFactory = new o(context, bandwidthMeter, userAgent, true);
        h sampleSource = new h(videoUri, dataSourceFactory, allocator, BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);

        v videoRenderer = new v(context, sampleSource, s.a, 1, 5000,
                player.getMainHandler(), player, 50);
        r audioRenderer = new r(sampleSource, s.a, null, true, player.getMainHandler(),
                player, a_2.a(context), 3);
        j textRenderer = new j(sampleSource, player, player.getMainHandler().getLooper());

        // Each renderer's index here is where VerveExoPlayer receives it; the HLS builder uses the
        // same order for video, audio and text and adds a metadata renderer at index 3.
        ag[] renderers = new ag[4];
        renderers[0] = videoRenderer;
        renderers[1] = audioRenderer;
        renderers[2] = textRenderer;
        player.onRenderers(renderers, bandwidthMeter);
    }

    @Override
    public void cancel() {
        // Do nothing.
    }

}
