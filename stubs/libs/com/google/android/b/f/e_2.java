// Stand-in for ExoPlayer r1 com.google.android.exoplayer.hls.HlsMasterPlaylist (b = subtitles).
package com.google.android.b.f;

import java.util.List;

public final class e_2 extends h {
    public final List<Variant> variants;
    public final List<Variant> b;

    public e_2(String baseUri, List<Variant> variants, List<Variant> subtitles) {
        super(baseUri);
        this.variants = variants;
        b = subtitles;
    }
}
