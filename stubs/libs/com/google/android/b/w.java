// Stand-in for ExoPlayer r1 com.google.android.exoplayer.MediaFormat: one track's format.
package com.google.android.b;

public final class w {
    public static final int NO_VALUE = -1;

    /** track id */
    public final String c;
    /** mime type */
    public final String d;
    /** bitrate */
    public final int e;
    /** adaptive */
    public final boolean i;
    /** width, height */
    public final int j;
    public final int k;
    /** channel count, sample rate */
    public final int p;
    public final int q;
    /** language */
    public final String r;

    public w(String trackId, String mimeType, int bitrate, boolean adaptive, int width, int height,
             int channelCount, int sampleRate, String language) {
        c = trackId;
        d = mimeType;
        e = bitrate;
        i = adaptive;
        j = width;
        k = height;
        p = channelCount;
        q = sampleRate;
        r = language;
    }
}
