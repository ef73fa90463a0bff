// Stand-in for ExoPlayer r1 com.google.android.exoplayer.drm.UnsupportedDrmException (c = reason).
package com.google.android.b.d;

public final class f_2 extends Exception {
    public static final int REASON_UNSUPPORTED_SCHEME = 1;
    public static final int REASON_INSTANTIATION_ERROR = 2;

    public final int c;

    public f_2(int reason) {
        c = reason;
    }
}
