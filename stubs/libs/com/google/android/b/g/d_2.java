// Stand-in for ExoPlayer r1 com.google.android.exoplayer.metadata.MetadataTrackRenderer: the timed metadata track (ID3) of a source.
package com.google.android.b.g;

import android.os.Looper;

import com.google.android.b.SampleSource;
import com.google.android.b.ac;
import com.google.android.b.k.i;
import com.google.android.b.w;

public class d_2<T> extends ac {

    public interface MetadataRenderer<T> {
        void onMetadata(T metadata);
    }

    public d_2(SampleSource source, MetadataParser<T> parser, MetadataRenderer<T> output, Looper outputLooper) {
        super(source);
    }

    @Override
    protected boolean handlesTrack(w format) {
        return i.APPLICATION_ID3.equals(format.d);
    }
}
