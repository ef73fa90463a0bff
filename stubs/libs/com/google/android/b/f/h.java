// Stand-in for ExoPlayer r1 com.google.android.exoplayer.hls.HlsPlaylist.
package com.google.android.b.f;

public abstract class h {
    /** base uri */
    public final String a;

    protected h(String baseUri) {
        a = baseUri;
    }
}
