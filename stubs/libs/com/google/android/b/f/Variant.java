// Stand-in for ExoPlayer r1 com.google.android.exoplayer.hls.Variant: one stream or rendition of a master playlist.
package com.google.android.b.f;

public final class Variant {
    public final String url;
    public final int bandwidth;
    public final String codecs;
    public final int width;
    public final int height;
    public final String language;
    public final String name;

    public Variant(String url, int bandwidth, String codecs, int width, int height, String language, String name) {
        this.url = url;
        this.bandwidth = bandwidth;
        this.codecs = codecs;
        this.width = width;
        this.height = height;
        this.language = language;
        this.name = name;
    }
}
