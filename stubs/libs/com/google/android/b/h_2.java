// Stand-in for ExoPlayer r1 com.google.android.exoplayer.DefaultLoadControl.
package com.google.android.b;

import com.google.android.b.j.l;

public class h_2 {
    public h_2(l allocator) {
    }
}
