// Stand-in for ExoPlayer r1 com.google.android.exoplayer.smoothstreaming.SmoothStreamingChunkSource: the quality levels of a manifest.
package com.google.android.b.h;

import com.google.android.b.b.ChunkSource;
import com.google.android.b.k_2;
import com.google.android.b.w;

import java.util.List;

public final class SmoothStreamingChunkSource implements ChunkSource {

    private final SmoothStreamingManifest manifest;

    public SmoothStreamingChunkSource(SmoothStreamingManifest manifest) {
        this.manifest = manifest;
    }

    @Override
    public long getDurationUs() {
        return manifest.isLive ? k_2.UNKNOWN_TIME : manifest.durationUs;
    }

    @Override
    public List<w> getFormats() {
        return manifest.tracks;
    }
}
