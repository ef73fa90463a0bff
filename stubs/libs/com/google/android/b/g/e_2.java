// Stand-in for ExoPlayer r1 com.google.android.exoplayer.metadata.PrivMetadata (b owner).
package com.google.android.b.g;

public class e_2 {
    public final String b;

    public e_2(String owner) {
        b = owner;
    }
}
