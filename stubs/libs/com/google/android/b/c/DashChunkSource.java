// Stand-in for ExoPlayer r1 com.google.android.exoplayer.dash.DashChunkSource: the representations of an MPD.
package com.google.android.b.c;

import com.google.android.b.b.ChunkSource;
import com.google.android.b.c.a.MediaPresentationDescription;
import com.google.android.b.k_2;
import com.google.android.b.w;

import java.util.List;

public final class DashChunkSource implements ChunkSource {

    private final MediaPresentationDescription manifest;

    public DashChunkSource(MediaPresentationDescription manifest) {
        this.manifest = manifest;
    }

    @Override
    public long getDurationUs() {
        return manifest.dynamic || manifest.durationMs < 0 ? k_2.UNKNOWN_TIME : manifest.durationMs * 1000;
    }

    @Override
    public List<w> getFormats() {
        return manifest.representations;
    }
}
