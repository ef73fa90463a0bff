// Stand-in for ExoPlayer r1 com.google.android.exoplayer.TrackRenderer: one track type of the player.
package com.google.android.b;

import java.io.IOException;

public abstract class ag {

    /**
     * Runs on the player's loading thread.
     */
    protected void prepare() throws IOException {
    }

    protected long getDurationUs() {
        return k_2.UNKNOWN_TIME;
    }

    protected int getTrackCount() {
        return 0;
    }

    protected w getFormat(int track) {
        return null;
    }

    protected void onPrepared() {
    }

    protected void onPosition(long positionMs, int selectedTrack) {
    }

    protected void handleMessage(int messageType, Object message) {
    }

    protected void release() {
    }
}
