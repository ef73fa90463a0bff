// Stand-in for ExoPlayer r1 com.google.android.exoplayer.util.MimeTypes.
package com.google.android.b.k;

public final class i {
    public static final String APPLICATION_EIA608 = "application/eia-608";
    public static final String APPLICATION_ID3 = "application/id3";

    private i() {
    }

    /** isAudio */
    public static boolean a(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }

    /** isVideo */
    public static boolean b(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    /** isText: a subtitle format, not carried in the video stream */
    public static boolean c(String mimeType) {
        return mimeType != null && (mimeType.startsWith("text/") || "application/ttml+xml".equals(mimeType)
                || "application/x-subrip".equals(mimeType));
    }
}
