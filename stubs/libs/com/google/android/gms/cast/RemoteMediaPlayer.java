// Stand-in for Play services' RemoteMediaPlayer: the media channel to the receiver, which keeps the loaded media, reads its duration and runs its clock.
package com.google.android.gms.cast;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.b.c.a.MediaPresentationDescription;
import com.google.android.b.c.a.MediaPresentationDescriptionParser;
import com.google.android.b.e.h;
import com.google.android.b.f.HlsMediaPlaylist;
import com.google.android.b.f.i;
import com.google.android.b.h.SmoothStreamingManifest;
import com.google.android.b.h.SmoothStreamingManifestParser;
import com.google.android.b.j.o;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.io.InputStream;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    public static final int RESUME_STATE_UNCHANGED = 0;
    public static final int RESUME_STATE_PLAY = 1;
    public static final int RESUME_STATE_PAUSE = 2;
    public static final int STATUS_FAILED = 2100;

    /** OnStatusUpdatedListener */
    public interface b_2 {
        void onStatusUpdated();
    }

    /** OnMetadataUpdatedListener */
    public interface c_2 {
        void onMetadataUpdated();
    }

    /** OnPreloadStatusUpdatedListener */
    public interface d_2 {
        void onPreloadStatusUpdated();
    }

    /** OnQueueStatusUpdatedListener */
    public interface e_2 {
        void onQueueStatusUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    /**
     * The receiver's player: the loaded media, its state and position.
     */
    static final class Receiver {
        MediaInfo mediaInfo;
        int playerState = MediaStatus.PLAYER_STATE_IDLE;
        int idleReason = MediaStatus.IDLE_REASON_NONE;
        long positionMs;
        long clockStartMs = -1;

        synchronized long position() {
            long position = clockStartMs < 0 ? positionMs : positionMs + SystemClock.elapsedRealtime() - clockStartMs;
            long duration = mediaInfo == null ? MediaInfo.UNKNOWN_DURATION : mediaInfo.getStreamDuration();
            if (duration >= 0 && position >= duration) {
                positionMs = duration;
                clockStartMs = -1;
                playerState = MediaStatus.PLAYER_STATE_IDLE;
                idleReason = MediaStatus.IDLE_REASON_FINISHED;
                return duration;
            }
            return position;
        }

        synchronized void setPlaying(boolean playing) {
            positionMs = position();
            clockStartMs = playing ? SystemClock.elapsedRealtime() : -1;
            playerState = playing ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
            idleReason = MediaStatus.IDLE_REASON_NONE;
        }
    }

    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Receiver receiver;
    private GoogleApiClient attachedClient;
    private b_2 statusListener;
    private c_2 metadataListener;

    /**
     * The receiver reports the end of the media as a status update.
     */
    private final Runnable finishCheck = new Runnable() {
        @Override
        public void run() {
            if (receiver == null || receiver.mediaInfo == null || receiver.playerState != MediaStatus.PLAYER_STATE_PLAYING) {
                return;
            }
            long left = receiver.mediaInfo.getStreamDuration() - receiver.position();
            if (receiver.playerState == MediaStatus.PLAYER_STATE_PLAYING) {
                handler.postDelayed(this, Math.max(1, left));
            } else {
                notifyStatus();
            }
        }
    };

    void attach(GoogleApiClient client, Receiver receiver) {
        this.attachedClient = client;
        this.receiver = receiver;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public void a(b_2 listener) {
        statusListener = listener;
    }

    public void a(c_2 listener) {
        metadataListener = listener;
    }

    public void a(d_2 listener) {
    }

    public void a(e_2 listener) {
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        notifyStatus();
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        if (!usable(client)) {
            return result(STATUS_FAILED);
        }
        synchronized (receiver) {
            receiver.mediaInfo = mediaInfo;
            receiver.positionMs = Math.max(0, playPosition);
            receiver.clockStartMs = -1;
            receiver.setPlaying(autoplay);
        }
        readDuration(client.getContext(), receiver, mediaInfo);
        if (metadataListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    metadataListener.onMetadataUpdated();
                }
            });
        }
        notifyStatus();
        return result(0);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return setPlaying(client, true);
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return setPlaying(client, false);
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position, int resumeState) {
        if (!usable(client) || receiver.mediaInfo == null) {
            return result(STATUS_FAILED);
        }
        synchronized (receiver) {
            boolean playing = resumeState == RESUME_STATE_PLAY
                    || (resumeState == RESUME_STATE_UNCHANGED && receiver.playerState == MediaStatus.PLAYER_STATE_PLAYING);
            receiver.positionMs = Math.max(0, position);
            receiver.clockStartMs = -1;
            receiver.setPlaying(playing);
        }
        notifyStatus();
        return result(0);
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        if (!usable(client)) {
            return result(STATUS_FAILED);
        }
        notifyStatus();
        return result(0);
    }

    public MediaInfo getMediaInfo() {
        return receiver == null ? null : receiver.mediaInfo;
    }

    public MediaStatus getMediaStatus() {
        if (receiver == null || receiver.mediaInfo == null) {
            return null;
        }
        // Brings the state up to date: a clip played to its end is idle.
        receiver.position();
        return new MediaStatus(receiver.playerState, receiver.idleReason);
    }

    public long getApproximateStreamPosition() {
        return receiver == null || receiver.mediaInfo == null ? 0 : receiver.position();
    }

    public long getStreamDuration() {
        return receiver == null || receiver.mediaInfo == null ? 0 : receiver.mediaInfo.getStreamDuration();
    }

    /**
     * The receiver's player reads the loaded media and reports its duration in a status update; a live stream has none.
     */
    private void readDuration(final Context context, final Receiver receiver, final MediaInfo mediaInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long durationMs;
                try {
                    durationMs = durationMs(new o(context, null, null, true), mediaInfo.getContentId());
                } catch (Exception e) {
                    return;
                }
                synchronized (receiver) {
                    if (receiver.mediaInfo != mediaInfo || durationMs < 0) {
                        return;
                    }
                    mediaInfo.streamDuration = durationMs;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyStatus();
                    }
                });
            }
        }, "CastReceiver").start();
    }

    /**
     * The length of an HLS playlist (its first variant's), a DASH or Smooth Streaming manifest, or else an MP4, told
     * apart by the URL as the app's player does; -1 for a live stream.
     */
    private static long durationMs(o source, String url) throws Exception {
        if (url.contains("m3u")) {
            com.google.android.b.f.h playlist = parse(source, url, new i());
            if (playlist instanceof com.google.android.b.f.e_2) {
                playlist = parse(source, ((com.google.android.b.f.e_2) playlist).variants.get(0).url, new i());
            }
            HlsMediaPlaylist media = (HlsMediaPlaylist) playlist;
            return media.live ? -1 : media.durationUs / 1000;
        } else if (url.contains(".mpd")) {
            MediaPresentationDescription manifest = parse(source, url, new MediaPresentationDescriptionParser());
            return manifest.dynamic ? -1 : manifest.durationMs;
        } else if (url.contains(".ism")) {
            SmoothStreamingManifest manifest = parse(source, url, new SmoothStreamingManifestParser());
            return manifest.isLive ? -1 : manifest.durationUs / 1000;
        }
        h media = new h(Uri.parse(url), source, null, 0);
        media.prepare();
        return media.getDurationUs() < 0 ? -1 : media.getDurationUs() / 1000;
    }

    private static <T> T parse(o source, String url, com.google.android.b.k.h.Parser<T> parser) throws IOException {
        try (InputStream in = source.open(Uri.parse(url))) {
            return parser.parse(url, in);
        }
    }

    private PendingResult<MediaChannelResult> setPlaying(GoogleApiClient client, boolean playing) {
        if (!usable(client) || receiver.mediaInfo == null) {
            return result(STATUS_FAILED);
        }
        receiver.setPlaying(playing);
        notifyStatus();
        return result(0);
    }

    private boolean usable(GoogleApiClient client) {
        return receiver != null && client != null && client == attachedClient && client.isConnected();
    }

    private void notifyStatus() {
        handler.removeCallbacks(finishCheck);
        if (receiver != null && receiver.mediaInfo != null && receiver.mediaInfo.getStreamDuration() >= 0) {
            handler.post(finishCheck);
        }
        if (statusListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    statusListener.onStatusUpdated();
                }
            });
        }
    }

    private static PendingResult<MediaChannelResult> result(final int statusCode) {
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return new Status(statusCode);
            }
        });
    }
}
