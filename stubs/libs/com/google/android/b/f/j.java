// Stand-in for ExoPlayer r1 com.google.android.exoplayer.hls.HlsSampleSource: the tracks of an HLS chunk source.
package com.google.android.b.f;

import android.os.Handler;

import com.google.android.b.SampleSource;
import com.google.android.b.h_2;
import com.google.android.b.i.b_2;
import com.google.android.b.w;

import java.io.IOException;
import java.util.List;

public final class j implements SampleSource {

    public interface EventListener {
        void onLoadError(int sourceId, IOException e);
    }

    private final c_2 chunkSource;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;
    private boolean prepared;

    public j(c_2 chunkSource, h_2 loadControl, int bufferSizeContribution, Handler eventHandler,
             EventListener eventListener, int eventSourceId) {
        this.chunkSource = chunkSource;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    @Override
    public synchronized void prepare() throws IOException {
        if (prepared) {
            return;
        }
        try {
            chunkSource.prepare();
            prepared = true;
        } catch (final IOException e) {
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onLoadError(eventSourceId, e);
                    }
                });
            }
            throw e;
        }
    }

    @Override
    public long getDurationUs() {
        return chunkSource.getDurationUs();
    }

    @Override
    public List<w> getFormats() {
        return chunkSource.getFormats();
    }

    @Override
    public List<b_2> getCues(w format, long positionMs) {
        return chunkSource.getCues(format, positionMs);
    }
}
