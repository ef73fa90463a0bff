// Stand-in for ExoPlayer r1 com.google.android.exoplayer.metadata.TxxxMetadata (b description, c value).
package com.google.android.b.g;

public class f_2 {
    public final String b;
    public final String c;

    public f_2(String description, String value) {
        b = description;
        c = value;
    }
}
