// Stand-in for ExoPlayer r1 com.google.android.exoplayer.metadata.Id3Parser.
package com.google.android.b.g;

import java.util.Map;

public class b_2 implements MetadataParser<Map<String, Object>> {
}
