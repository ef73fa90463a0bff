// Stand-in for ExoPlayer r1 com.google.android.exoplayer.text.eia608.Eia608TrackRenderer: closed captions carried in the video stream.
package com.google.android.b.i.a;

import android.os.Looper;

import com.google.android.b.SampleSource;
import com.google.android.b.i.TextRenderer;
import com.google.android.b.i.j;
import com.google.android.b.k.i;
import com.google.android.b.w;

public class f_2 extends j {

    public f_2(SampleSource source, TextRenderer output, Looper outputLooper) {
        super(source, output, outputLooper);
    }

    @Override
    protected boolean handlesTrack(w format) {
        return i.APPLICATION_EIA608.equals(format.d);
    }
}
