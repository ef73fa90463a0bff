// Stand-in for ExoPlayer r1 com.google.android.exoplayer.hls.HlsMediaPlaylist: the segments of one stream.
package com.google.android.b.f;

import java.util.List;

public final class HlsMediaPlaylist extends h {

    public static final class Segment {
        public final String url;
        public final long startTimeUs;
        public final long durationUs;

        public Segment(String url, long startTimeUs, long durationUs) {
            this.url = url;
            this.startTimeUs = startTimeUs;
            this.durationUs = durationUs;
        }
    }

    public final List<Segment> segments;
    public final boolean live;
    public final long durationUs;

    public HlsMediaPlaylist(String baseUri, List<Segment> segments, boolean live, long durationUs) {
        super(baseUri);
        this.segments = segments;
        this.live = live;
        this.durationUs = durationUs;
    }
}
