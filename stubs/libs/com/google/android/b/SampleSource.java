// Stand-in for ExoPlayer r1 com.google.android.exoplayer.SampleSource: the media a renderer reads.
package com.google.android.b;

import com.google.android.b.i.b_2;

import java.io.IOException;
import java.util.List;

public interface SampleSource {

    /**
     * Loads what the tracks need; shared by several renderers, so only the first call loads.
     */
    void prepare() throws IOException;

    long getDurationUs();

    List<w> getFormats();

    /**
     * The cues of a text track shown at the given position.
     */
    List<b_2> getCues(w format, long positionMs);
}
