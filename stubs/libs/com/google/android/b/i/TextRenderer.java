// Stand-in for ExoPlayer r1 com.google.android.exoplayer.text.TextRenderer: receives the cues to show.
package com.google.android.b.i;

import java.util.List;

public interface TextRenderer {
    void onCues(List<b_2> cues);
}
