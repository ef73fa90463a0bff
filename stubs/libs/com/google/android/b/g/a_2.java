// Stand-in for ExoPlayer r1 com.google.android.exoplayer.metadata.GeobMetadata (b mime type, c file name, d description).
package com.google.android.b.g;

public class a_2 {
    public final String b;
    public final String c;
    public final String d;

    public a_2(String mimeType, String filename, String description) {
        b = mimeType;
        c = filename;
        d = description;
    }
}
