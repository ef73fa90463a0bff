// Stand-in for ExoPlayer r1 com.google.android.exoplayer.hls.DefaultHlsTrackSelector: picks the variants (a(ctx)) or the subtitle renditions (a()).
package com.google.android.b.f;

import android.content.Context;

public final class b_2 {
    final boolean subtitles;

    private b_2(boolean subtitles) {
        this.subtitles = subtitles;
    }

    /** newDefaultInstance */
    public static b_2 a(Context context) {
        return new b_2(false);
    }

    /** newVttInstance */
    public static b_2 a() {
        return new b_2(true);
    }
}
