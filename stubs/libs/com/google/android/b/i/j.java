// Stand-in for ExoPlayer r1 com.google.android.exoplayer.text.TextTrackRenderer: hands the cues at the playback position to its output.
package com.google.android.b.i;

import android.os.Handler;
import android.os.Looper;

import com.google.android.b.SampleSource;
import com.google.android.b.ac;
import com.google.android.b.k.i;
import com.google.android.b.w;

import java.util.Collections;
import java.util.List;

public class j extends ac {

    private final TextRenderer output;
    private final Handler outputHandler;
    private List<b_2> shownCues = Collections.emptyList();

    public j(SampleSource source, TextRenderer output, Looper outputLooper) {
        super(source);
        this.output = output;
        this.outputHandler = new Handler(outputLooper);
    }

    @Override
    protected boolean handlesTrack(w format) {
        return i.c(format.d);
    }

    @Override
    protected void onPosition(long positionMs, int selectedTrack) {
        List<b_2> cues = selectedTrack < 0 || selectedTrack >= getTrackCount() ? Collections.<b_2>emptyList()
                : source.getCues(getFormat(selectedTrack), positionMs);
        if (!cues.equals(shownCues)) {
            shownCues = cues;
            final List<b_2> delivered = cues;
            outputHandler.post(new Runnable() {
                @Override
                public void run() {
                    output.onCues(delivered);
                }
            });
        }
    }
}
