// Stand-in for ExoPlayer r1 com.google.android.exoplayer.SampleSourceTrackRenderer: a renderer over the tracks of a sample source.
package com.google.android.b;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ac extends ag {

    protected final SampleSource source;
    private final List<w> formats = new ArrayList<>();

    protected ac(SampleSource source) {
        this.source = source;
    }

    protected abstract boolean handlesTrack(w format);

    @Override
    protected void prepare() throws IOException {
        source.prepare();
        formats.clear();
        for (w format : source.getFormats()) {
            if (handlesTrack(format)) {
                formats.add(format);
            }
        }
    }

    @Override
    protected long getDurationUs() {
        return source.getDurationUs();
    }

    @Override
    protected int getTrackCount() {
        return formats.size();
    }

    @Override
    protected w getFormat(int track) {
        return formats.get(track);
    }
}
