// Stand-in for ExoPlayer r1 com.google.android.exoplayer.metadata.MetadataParser.
package com.google.android.b.g;

public interface MetadataParser<T> {
}
