// Stand-in for ExoPlayer r1 com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifest.
package com.google.android.b.h;

import com.google.android.b.w;

import java.util.List;

public final class SmoothStreamingManifest {
    public final long durationUs;
    public final boolean isLive;
    public final List<w> tracks;

    public SmoothStreamingManifest(long durationUs, boolean isLive, List<w> tracks) {
        this.durationUs = durationUs;
        this.isLive = isLive;
        this.tracks = tracks;
    }
}
