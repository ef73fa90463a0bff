// Stand-in for ExoPlayer r1 com.google.android.exoplayer.util.Util (a = SDK_INT).
package com.google.android.b.k;

import android.os.Build;

public final class v {
    public static final int a = Build.VERSION.SDK_INT;

    private v() {
    }
}
