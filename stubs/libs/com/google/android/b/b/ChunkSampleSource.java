// Stand-in for ExoPlayer r1 com.google.android.exoplayer.chunk.ChunkSampleSource: the tracks of a chunk source.
package com.google.android.b.b;

import com.google.android.b.SampleSource;
import com.google.android.b.h_2;
import com.google.android.b.i.b_2;
import com.google.android.b.w;

import java.util.Collections;
import java.util.List;

public final class ChunkSampleSource implements SampleSource {

    private final ChunkSource chunkSource;

    public ChunkSampleSource(ChunkSource chunkSource, h_2 loadControl, int bufferSizeContribution) {
        this.chunkSource = chunkSource;
    }

    @Override
    public void prepare() {
    }

    @Override
    public long getDurationUs() {
        return chunkSource.getDurationUs();
    }

    @Override
    public List<w> getFormats() {
        return chunkSource.getFormats();
    }

    @Override
    public List<b_2> getCues(w format, long positionMs) {
        return Collections.emptyList();
    }
}
