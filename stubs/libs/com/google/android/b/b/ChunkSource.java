// Stand-in for ExoPlayer r1 com.google.android.exoplayer.chunk.ChunkSource: the tracks and timeline of a manifest.
package com.google.android.b.b;

import com.google.android.b.w;

import java.util.List;

public interface ChunkSource {
    long getDurationUs();

    List<w> getFormats();
}
