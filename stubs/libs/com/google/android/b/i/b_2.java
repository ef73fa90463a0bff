// Stand-in for ExoPlayer r1 com.google.android.exoplayer.text.Cue (a = text).
package com.google.android.b.i;

public class b_2 {
    public final CharSequence a;

    public b_2(CharSequence text) {
        a = text;
    }
}
