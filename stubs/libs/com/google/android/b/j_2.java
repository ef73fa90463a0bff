// Stand-in for ExoPlayer r1 com.google.android.exoplayer.ExoPlaybackException.
package com.google.android.b;

public class j_2 extends Exception {
    public j_2(Throwable cause) {
        super(cause);
    }
}
