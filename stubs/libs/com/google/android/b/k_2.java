// Stand-in for ExoPlayer r1 com.google.android.exoplayer.ExoPlayer: prepares the renderers it is given and runs the clip's clock.
package com.google.android.b;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class k_2 {

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(j_2 error);
    }

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;
    public static final long UNKNOWN_TIME = -1;

    private static final long TICK_MS = 100;

    private final Handler eventHandler;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final int[] selectedTracks;
    private ag[] renderers;
    private boolean prepared;
    private int generation;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = UNKNOWN_TIME;
    private long positionMs;
    private long clockStartMs = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long position = getCurrentPosition();
            deliverPosition(position);
            if (durationMs != UNKNOWN_TIME && position >= durationMs) {
                positionMs = durationMs;
                clockStartMs = -1;
                setState(STATE_ENDED);
            } else {
                eventHandler.postDelayed(this, TICK_MS);
            }
        }
    };

    public k_2(int rendererCount) {
        selectedTracks = new int[rendererCount];
        Looper looper = Looper.myLooper();
        eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * The renderers read their sources on a loading thread; the outcome, any failure to load
     * included, arrives on the player's thread.
     */
    public void prepare(final ag... renderers) {
        stopClock();
        final int preparation = ++generation;
        this.renderers = renderers;
        prepared = false;
        durationMs = UNKNOWN_TIME;
        setState(STATE_PREPARING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    for (ag renderer : renderers) {
                        if (renderer != null) {
                            renderer.prepare();
                        }
                    }
                } catch (Exception e) {
                    error = e;
                }
                final Exception failure = error;
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (preparation != generation) {
                            return;
                        }
                        if (failure != null) {
                            fail(new j_2(failure));
                        } else {
                            onPrepared();
                        }
                    }
                });
            }
        }, "ExoPlayerLoader").start();
    }

    private void onPrepared() {
        prepared = true;
        for (ag renderer : renderers) {
            if (renderer != null) {
                long rendererDurationUs = renderer.getDurationUs();
                if (rendererDurationUs >= 0) {
                    durationMs = Math.max(durationMs, rendererDurationUs / 1000);
                }
                renderer.onPrepared();
            }
        }
        if (durationMs != UNKNOWN_TIME) {
            positionMs = Math.min(positionMs, durationMs);
        }
        setState(STATE_BUFFERING);
        setState(STATE_READY);
        updateClock();
    }

    private void fail(j_2 error) {
        stopClock();
        prepared = false;
        setState(STATE_IDLE);
        for (Listener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            updateClock();
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }

    /**
     * seekTo: a seek from the end makes the player ready again.
     */
    public void a(long positionMs) {
        this.positionMs = durationMs == UNKNOWN_TIME ? Math.max(0, positionMs) : Math.max(0, Math.min(positionMs, durationMs));
        if (clockStartMs >= 0) {
            clockStartMs = SystemClock.elapsedRealtime();
        }
        if (state == STATE_ENDED && this.positionMs < durationMs) {
            setState(STATE_BUFFERING);
            setState(STATE_READY);
            updateClock();
        }
        if (prepared) {
            deliverPosition(this.positionMs);
        }
    }

    /**
     * stop: drops the renderers; the player can be prepared again.
     */
    public void e() {
        generation++;
        stopClock();
        prepared = false;
        setState(STATE_IDLE);
    }

    public void release() {
        e();
        if (renderers != null) {
            for (ag renderer : renderers) {
                if (renderer != null) {
                    renderer.release();
                }
            }
            renderers = null;
        }
        listeners.clear();
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        long position = clockStartMs < 0 ? positionMs : positionMs + SystemClock.elapsedRealtime() - clockStartMs;
        return durationMs == UNKNOWN_TIME ? position : Math.min(position, durationMs);
    }

    /**
     * The sources hand over the whole timeline when they prepare.
     */
    public int getBufferedPercentage() {
        return prepared && durationMs > 0 ? 100 : 0;
    }

    public int getTrackCount(int rendererIndex) {
        ag renderer = renderer(rendererIndex);
        return prepared && renderer != null ? renderer.getTrackCount() : 0;
    }

    public w getTrackFormat(int rendererIndex, int trackIndex) {
        return renderers[rendererIndex].getFormat(trackIndex);
    }

    public int getSelectedTrack(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        selectedTracks[rendererIndex] = trackIndex;
        if (prepared) {
            deliverPosition(getCurrentPosition());
        }
    }

    public void sendMessage(ag target, int messageType, Object message) {
        target.handleMessage(messageType, message);
    }

    public void blockingSendMessage(ag target, int messageType, Object message) {
        target.handleMessage(messageType, message);
    }

    private ag renderer(int index) {
        return renderers == null || index >= renderers.length ? null : renderers[index];
    }

    private void deliverPosition(long position) {
        for (int i = 0; i < renderers.length; i++) {
            if (renderers[i] != null) {
                renderers[i].onPosition(position, i < selectedTracks.length ? selectedTracks[i] : 0);
            }
        }
    }

    private void updateClock() {
        boolean running = state == STATE_READY && playWhenReady;
        if (running && clockStartMs < 0) {
            clockStartMs = SystemClock.elapsedRealtime();
            eventHandler.post(tick);
        } else if (!running) {
            stopClock();
        }
    }

    private void stopClock() {
        if (clockStartMs >= 0) {
            positionMs = getCurrentPosition();
            clockStartMs = -1;
        }
        eventHandler.removeCallbacks(tick);
    }

    private void setState(int state) {
        if (this.state != state) {
            this.state = state;
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }
}
