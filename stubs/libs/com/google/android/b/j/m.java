// Stand-in for ExoPlayer r1 com.google.android.exoplayer.upstream.DefaultBandwidthMeter: estimates the bitrate from the transfers it hears of.
package com.google.android.b.j;

import android.os.Handler;

public final class m {

    public interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }

    private final Handler eventHandler;
    private final EventListener eventListener;

    public m() {
        this(null, null);
    }

    public m(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    void onTransfer(final long bytes, final int elapsedMs) {
        if (elapsedMs <= 0) {
            return;
        }
        if (eventHandler != null && eventListener != null) {
            final long bitrate = bytes * 8000 / elapsedMs;
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onBandwidthSample(elapsedMs, bytes, bitrate);
                }
            });
        }
    }
}
