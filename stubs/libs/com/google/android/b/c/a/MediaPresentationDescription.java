// Stand-in for ExoPlayer r1 com.google.android.exoplayer.dash.mpd.MediaPresentationDescription.
package com.google.android.b.c.a;

import com.google.android.b.w;

import java.util.List;

public final class MediaPresentationDescription {
    public final long durationMs;
    public final boolean dynamic;
    public final List<w> representations;

    public MediaPresentationDescription(long durationMs, boolean dynamic, List<w> representations) {
        this.durationMs = durationMs;
        this.dynamic = dynamic;
        this.representations = representations;
    }
}
