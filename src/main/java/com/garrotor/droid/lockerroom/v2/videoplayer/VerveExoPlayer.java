package com.garrotor.droid.lockerroom.v2.videoplayer;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.garrotor.droid.lockerroom.common.Logger;
import com.google.android.b.ag;
import com.google.android.b.g.d_2;
import com.google.android.b.i.TextRenderer;
import com.google.android.b.i.b_2;
import com.google.android.b.j.m;
import com.google.android.b.j_2;
import com.google.android.b.k_2;
import com.google.android.b.r;
import com.google.android.b.v;
import com.google.android.b.w;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps an ExoPlayer: a {@link RendererBuilder} supplies the renderers for the stream type, the
 * wrapper hands them to the player and forwards states, errors, video size, cues and ID3 metadata
 * to its listeners on the main thread.
 */
public class VerveExoPlayer implements k_2.Listener, v.EventListener, r.EventListener,
        com.google.android.b.f.j.EventListener, TextRenderer, d_2.MetadataRenderer<Map<String, Object>> {

    /**
     * Builds the renderers of one stream and passes them to {@link #onRenderers}, or the failure to
     * {@link #onRenderersError}.
     */
    public interface RendererBuilder {
        void buildRenderers(VerveExoPlayer player);

        void cancel();
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface CaptionListener {
        void onCues(List<b_2> cues);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(Map<String, Object> metadata);
    }

    public static final int RENDERER_COUNT = 4;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_METADATA = 3;

    private static final int RENDERER_BUILDING_STATE_IDLE = 1;
    private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    private static final int RENDERER_BUILDING_STATE_BUILT = 3;

    private final k_2 player;
    private final Handler mainHandler;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private RendererBuilder rendererBuilder;
    private int rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    private int lastReportedPlaybackState = k_2.STATE_IDLE;
    private boolean lastReportedPlayWhenReady;
    private boolean backgrounded;

    private Surface surface;
    private ag videoRenderer;

    private CaptionListener captionListener;
    private Id3MetadataListener id3MetadataListener;

    public VerveExoPlayer() {
        player = new k_2(RENDERER_COUNT);
        player.addListener(this);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public k_2 getPlayer() {
        return player;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setCaptionListener(CaptionListener listener) {
        captionListener = listener;
    }

    public void removeCaptionListener() {
        captionListener = null;
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        id3MetadataListener = listener;
    }

    public void removeMetadataListener() {
        id3MetadataListener = null;
    }

    /**
     * Takes effect at the next {@link #prepare()}.
     */
    public void setRendererBuilder(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        pushSurface(false);
    }

    public void blockingClearSurface() {
        surface = null;
        pushSurface(true);
    }

    public int getTrackCount(int type) {
        return player.getTrackCount(type);
    }

    public w getTrackFormat(int type, int index) {
        return player.getTrackFormat(type, index);
    }

    public int getSelectedTrack(int type) {
        return player.getSelectedTrack(type);
    }

    public void setSelectedTrack(int type, int index) {
        player.setSelectedTrack(type, index);
        if (type == TYPE_TEXT && index < 0 && captionListener != null) {
            captionListener.onCues(Collections.<b_2>emptyList());
        }
    }

    /**
     * In the background the video track is switched off so that only the sound plays on.
     */
    public void setBackgrounded(boolean backgrounded) {
        if (this.backgrounded == backgrounded) {
            return;
        }
        this.backgrounded = backgrounded;
        if (backgrounded) {
            player.setSelectedTrack(TYPE_VIDEO, -1);
        } else if (getTrackCount(TYPE_VIDEO) > 0) {
            player.setSelectedTrack(TYPE_VIDEO, 0);
            pushSurface(false);
        }
    }

    public void prepare() {
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
            player.e();
        }
        if (rendererBuilder != null) {
            rendererBuilder.cancel();
        }
        videoRenderer = null;
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
        maybeReportPlayerState();
        rendererBuilder.buildRenderers(this);
    }

    /**
     * Called by the renderer builder; empty slots are left out of the player.
     */
    void onRenderers(ag[] renderers, m bandwidthMeter) {
        this.videoRenderer = renderers[TYPE_VIDEO];
        pushSurface(false);
        player.prepare(renderers);
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
    }

    void onRenderersError(Exception e) {
        Logger.logDebug("VerveExoPlayer renderers error: " + e.getMessage());
        for (Listener listener : listeners) {
            listener.onError(e);
        }
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        maybeReportPlayerState();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public void seekTo(long positionMs) {
        player.a(positionMs);
    }

    public void release() {
        if (rendererBuilder != null) {
            rendererBuilder.cancel();
        }
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        surface = null;
        player.release();
    }

    public int getPlaybackState() {
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILDING) {
            return k_2.STATE_PREPARING;
        }
        int playerState = player.getPlaybackState();
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT && playerState == k_2.STATE_IDLE) {
            // The player is still idle, but the renderers are built: it is about to prepare.
            return k_2.STATE_PREPARING;
        }
        return playerState;
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public int getBufferedPercentage() {
        return player.getBufferedPercentage();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        maybeReportPlayerState();
    }

    @Override
    public void onPlayerError(j_2 exception) {
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        for (Listener listener : listeners) {
            listener.onError(exception);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onLoadError(int sourceId, IOException e) {
        Logger.logDebug("VerveExoPlayer load error on source " + sourceId + ": " + e.getMessage());
    }

    @Override
    public void onCues(List<b_2> cues) {
        if (captionListener != null && getSelectedTrack(TYPE_TEXT) != -1) {
            captionListener.onCues(cues);
        }
    }

    @Override
    public void onMetadata(Map<String, Object> metadata) {
        if (id3MetadataListener != null && getSelectedTrack(TYPE_METADATA) != -1) {
            id3MetadataListener.onId3Metadata(metadata);
        }
    }

    private void maybeReportPlayerState() {
        boolean playWhenReady = player.getPlayWhenReady();
        int playbackState = getPlaybackState();
        if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState) {
            for (Listener listener : listeners) {
                listener.onStateChanged(playWhenReady, playbackState);
            }
            lastReportedPlayWhenReady = playWhenReady;
            lastReportedPlaybackState = playbackState;
        }
    }

    private void pushSurface(boolean blockForMessageDelivery) {
        if (videoRenderer == null) {
            return;
        }
        if (blockForMessageDelivery) {
            player.blockingSendMessage(videoRenderer, v.MSG_SET_SURFACE, surface);
        } else {
            player.sendMessage(videoRenderer, v.MSG_SET_SURFACE, surface);
        }
    }
}
