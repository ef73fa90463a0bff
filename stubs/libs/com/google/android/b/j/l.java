// Stand-in for ExoPlayer r1 com.google.android.exoplayer.upstream.DefaultAllocator.
package com.google.android.b.j;

public final class l {
    public l(int individualAllocationSize) {
    }
}
