// Stand-in for ExoPlayer r1 com.google.android.exoplayer.MediaCodecSelector (a = DEFAULT).
package com.google.android.b;

public final class s {
    public static final s a = new s();
}
