/*
 * Plays a content video after a video ad inside a fragment that wraps a VideoPlayerView and reacts
 * to MediaPlayer callbacks. createVideoDisplayView builds the view and registers this fragment's
 * listeners on it. onVCreateView then adds the controls and starts autoplay. onPrepared keeps a
 * weak handle to the player and sets up aspect-ratio updates, subtitles, info events, restoring a
 * saved position and cast preparation. The lifecycle, retry and cast methods choose between the ad
 * player (mAdVideo) and the content view depending on whether the ad has finished. savedPosition
 * is captured on a configuration change or fullscreen toggle and used once in onPrepared, while
 * currentPosition is restored on resume and retry.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garrotor.advert.video.VideoPlayer;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.PageviewHandler;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.VideoPlayerReportingActivity;
import com.garrotor.droid.lockerroom.v2.videoplayer.cast.CastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Video player fragment backed by the platform {@link MediaPlayer}.
 */
public class NativeVideoPlayerFragment extends VideoPlayerFragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, VideoPlayerView.VideoReadyCallback, VideoProgressBarVisibilityCallback {

    /**
     * VideoPlayerView instance.
     */
    private VideoPlayerView videoView;
    /**
     * Position captured before a configuration change or fullscreen toggle. onPrepared seeks back
     * to it once and resets it to 0, so 0 means there is nothing to restore.
     */
    private int savedPosition;
    /**
     * Held weakly so the fragment does not keep the player alive. getVideoSize returns null before
     * onPrepared and once the reference is cleared.
     */
    private WeakReference<MediaPlayer> mediaPlayerRef;

    /**
     * Forwards report events from the view to the host activity, which must be a
     * VideoPlayerReportingActivity for the cast to succeed. Events are dropped while the fragment
     * is detached or the activity is finishing.
     */
    private ReportVideoCallback reportCallback = new ReportVideoCallback() {
        @Override
        public void onVideoPlay(PageviewHandler.VideoAction videoAction) {
            VideoPlayerReportingActivity activity = (VideoPlayerReportingActivity) getActivity();
            if (activity != null && !activity.isFinishing())
                activity.reportVideo(videoAction);
        }
    };

    /**
     * Creates a new instance of NativeVideoPlayerFragment with parameters supplied.
     */
    public static NativeVideoPlayerFragment newInstance(VideoPlayerParams params) {
        NativeVideoPlayerFragment videoPlayerFragment = new NativeVideoPlayerFragment();
        videoPlayerFragment.setVideoParams(params);
        return videoPlayerFragment;
    }

    /**
     * Does nothing player-related while casting. A pending forced native callback re-requests ads.
     * A finished ad with content loaded resumes the content view. Otherwise ads are requested
     * once, guarded by videoAdRequested, or the paused ad resumes.
     */
    @Override
    public void onVResume() {
        super.onVResume();

        hideError();

        if (!isCasting) {
            if (isForceNativeCallback) {
                isForceNativeCallback = false;

                videoAdRequested = true;

                mAdVideo.requestAndPlayAds();
            } else {
                if (isVideoAdFinished() && isPlayingContentVideo()) {
                    // Buffered data means the content was already loaded, so releaseAdVideo may
                    // mark it ready. With nothing buffered, videoReady is cleared and only a later
                    // onPrepared or onVideoReadyCallback sets it again.
                    if (videoView.getBufferPercentage() > 0) {
                        releaseAdVideo();
                    } else {
                        videoReady = false;
                    }

                    videoView.resume();
                    // currentPosition comes from onVPause; the seek happens only when a positive
                    // position was recorded.
                    if (currentPosition > 0) {
                        videoView.seekTo((int) currentPosition, true);
                    }

                    controlHandler.show();
                } else if (!videoAdRequested) {
                    mAdVideo.requestAndPlayAds();
                    videoAdRequested = true;
                } else {
                    mAdVideo.resume();
                }
            }
        }
    }

    /**
     * While the ad is still running, only the ad's position is saved. Content updates
     * currentPosition only after something has buffered, so pausing before load keeps the earlier
     * value.
     */
    @Override
    public void onVPause() {
        super.onVPause();

        if (!isCasting) {
            if (isVideoAdFinished()) {
                videoView.pause();
                if (videoView.getBufferPercentage() > 0) {
                    currentPosition = videoView.getCurrentPosition();
                }
            } else {
                mAdVideo.savePosition();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Read before super so the position from before the change is kept; onPrepared applies it
        // if the player is prepared again.
        savedPosition = videoView.getCurrentPosition();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two following steps use videoView and rootView, so both must already be set once
        // this returns.
        View v = initUI();

        // Add player controls
        initVideoControls(v);

        initVideoPlayer();

        return v;
    }

    @Override
    protected void initVideoControls(View v) {
        // Inflated without a parent, then attached to rootView with centered MATCH_PARENT params
        // so the controls overlay the whole video.
        View controlView = LayoutInflater.from(v.getContext()).inflate(R.layout.video_player_controls, null);
        RelativeLayout.LayoutParams controlsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        controlsParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootView.addView(controlView, controlsParams);
        controlHandler = new VideoPlayerControlHandler(controlView, this, new VideoPlayerControlHandler.VideoControlCallback() {
            @Override
            public void toggleFullScreen() {
                // The position is saved before toggling so that onPrepared can resume from it
                // after the switch; the play toggle below does nothing here.
                savedPosition = videoView.getCurrentPosition();

                if (videoCloseAndFullScreenCallback != null) {
                    videoCloseAndFullScreenCallback.onToggleFullScreenVideo();
                }
            }

            @Override
            public void onTogglePlay() {
            }

            @Override
            public void onCloseVideo() {
                if (videoCloseAndFullScreenCallback != null) {
                    videoCloseAndFullScreenCallback.onCloseVideo();
                }
            }
        }, true);
        // The link runs both ways: the view notifies the handler, and the handler drives playback
        // through the view. Controls then start in ad mode.
        videoView.setVideoPlayerControlHandler(controlHandler);
        controlHandler.setPlayerControl(videoView);
        showAdPlayingControls();
    }

    @Override
    protected boolean isPlayingContentVideo() {
        // Null-checked because destroy clears videoView.
        return videoView != null && videoView.isPlayingContentVideo();
    }

    @Override
    protected void setIsPlayingContentVideo(boolean isPlayingContentVideo) {
        if (videoView != null) {
            videoView.setIsPlayingContentVideo(isPlayingContentVideo);
        }
    }

    @Override
    protected VideoPlayerControlHandler.PlayerControlHandlerInterface getPlayerControlInterface() {
        return videoView;
    }

    @Override
    protected void destroy() {
        // Suspends playback and detaches the five callbacks registered in createVideoDisplayView
        // before dropping the view, after which the null-checked getters return their defaults.
        videoView.suspend();
        // video listeners release
        videoView.setReportVideoCallback(null);
        videoView.setProgressBarCallback(null);
        videoView.setVideoReadyCallback(null);
        videoView.setStateListener(null);
        videoView.setOnCompletionListener(null);
        videoView = null;

        super.destroy();
    }

    private void initVideoPlayer() {
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        // Autoplay is skipped on the details screen even when params request it.
        if (params.isAutoPlay() && !isDetailsActivity) {
            videoView.start(false);
        }
    }

    @Override
    protected void initView(ViewGroup createView, int videoId) {
        super.initView(createView, videoId);
        // With a forced native callback pending, the ad tag is set to null, and onVResume then
        // requests ads with it.
        if (!isForceNativeCallback) {
            mAdVideo.setAdTagUrl(getAdTagUrl());
        } else {
            mAdVideo.setAdTagUrl(null);
        }
    }

    @Override
    protected VideoPlayer getInternalVideoPlayer() {
        return videoView;
    }

    @Override
    protected View createVideoDisplayView(View v) {
        // Creates the content view and registers this fragment as its progress-bar, ready and
        // completion listener, with the content URL set up front.
        videoView = new VideoPlayerView(v.getContext());
        videoView.setReportVideoCallback(reportCallback);
        videoView.setProgressBarCallback(this);
        videoView.setIsDetailsActivity(isDetailsActivity);
        videoView.setContentVideoPath(getVideoUrl());
        videoView.setVideoReadyCallback(this);
        videoView.setStateListener(new VideoViewStateListener());
        videoView.setOnCompletionListener(this);
        return videoView;
    }

    private void releaseAdVideo() {
        // Mark the video ready once the view exists and the video ad has completed
        if (isViewCreated() && isVideoAdFinished()) {
            videoReady = true;
        }
    }

    @Override
    public boolean isVideoPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks that arrive after the view is gone are ignored.
        if (isViewCreated()) {
            mediaPlayerRef = new WeakReference<>(mp);
            mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    if (mAdVideo != null) {
                        // Example: 1920x1080 gives about 1.78; a zero height falls back to 1 to
                        // avoid dividing by zero.
                        mAdVideo.setAspectRatio(height == 0 ? 1 : (float) width / (float) height);
                    }
                }
            });

            releaseAdVideo();

            // Handles playback that began before preparation finished.
            if (videoView.isPlaying()) {
                onVideoEnterPlayMode();
            }


            String currentVideoUrl = videoView.getCurrentVideoUrl();
            // Subtitles are loaded only for URLs ending in mp4 in any letter case, such as
            // clip.MP4, and only when the URL is the content URL from params, so ad media never
            // gets captions.
            if (!TextUtils.isEmpty(currentVideoUrl) && currentVideoUrl.toLowerCase(Locale.getDefault()).endsWith("mp4") && currentVideoUrl.equals(params.getVideoUrl())) {
                setupSubtitles(mp);

            }

            setInfoListener(mp);

            if (savedPosition > 0) {
                // Posted so start and seek run after this callback returns. If an ad was requested
                // and content is not playing, the ad position is restored first. Resetting to 0
                // applies the restore only once.
                videoView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!videoView.isPlayingContentVideo() && videoAdRequested) {
                            mAdVideo.restorePosition();
                        }
                        videoView.start();
                        videoView.seekTo(savedPosition);
                        savedPosition = 0;
                        controlHandler.update();
                    }
                });
            }

            prepareCastItem(currentVideoUrl);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // mp is not read here, which lets onCastManagerItemFinished call this with null.
        if (isViewCreated()) {
            setKeepScreenOn(false);
            onVideoPlayEnd();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The extra code picks the user-facing message and both codes make the logged one. Returns
        // true in every case, reporting the error as handled.
        if (isViewCreated()) {
            videoView.videoAdPlayerCallbackOnError();
            hideProgressView();
            showErrorView(getErrorMessage(extra));
            videoReady = false;
            onError(buildErrorMessage(what, extra));
        }

        return true;
    }

    /**
     * Joins a part for what and a part for extra. For example, SERVER_DIED with MEDIA_ERROR_IO
     * gives "Media server died. File or network related operation errors.". Unknown codes add
     * nothing, so two unknown codes give an empty string.
     */
    private String buildErrorMessage(int what, int extra) {
        StringBuilder errorBuilder = new StringBuilder();
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                errorBuilder.append("Unspecified media player info.");
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                errorBuilder.append("Media server died.");
                break;
            default:
                break;
        }

        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                errorBuilder.append(" File or network related operation errors.");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                errorBuilder.append(" Bitstream is not conforming to the related coding standard or file spec");
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                errorBuilder.append(" Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                errorBuilder.append(" Some operation takes too long to complete, usually more than 3-5 seconds.");
                break;
            default:
                break;
        }

        return errorBuilder.toString();
    }

    /**
     * Priority runs from no connectivity, to live stream, to unsupported media, to a generic
     * message. The caller passes the extra code, which is what gets compared with
     * MEDIA_ERROR_UNSUPPORTED.
     */
    private String getErrorMessage(int what) {
        if (!VerveUtils.checkForNetworkConnectivity(getActivity())) {
            return getString(R.string.video_error_no_connection);
        } else if (params.isLiveStream()) {
            return getString(R.string.video_error_live_streaming_not_available);
        } else if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            return getString(R.string.video_error_unsupported_media);
        } else {
            return getString(R.string.video_error_unknown);
        }
    }

    @Override
    protected void tryAgain() {
        // Brings the view back and reloads it, then restores currentPosition the same way
        // onVResume does.
        hideError();
        videoView.setVisibility(View.VISIBLE);
        showProgressView();
        videoView.resume();
        if (currentPosition > 0) {
            // Continue playing the video from the saved position
            videoView.seekTo((int) currentPosition, true);
        }
    }

    @Override
    public void onShowProgress() {
        showProgressView();
    }

    @Override
    public void onHideProgress() {
        hideProgressView();
    }

    @Override
    public Point getVideoViewSize() {
        // Stays null until the view has been laid out with a positive width and height.
        Point point = null;
        if (videoView != null) {
            int width = videoView.getWidth();
            int height = videoView.getHeight();
            if (width > 0 && height > 0) {
                point = new Point(width, height);
            }
        }
        return point;
    }

    @Override
    public Point getVideoSize() {
        MediaPlayer mp = mediaPlayerRef == null ? null : mediaPlayerRef.get();
        if (mp == null) {
            return null;
        }
        // MediaPlayer reports 0 when the size is unknown or there is no video track, and that case
        // returns null.
        int width = mp.getVideoWidth();
        int height = mp.getVideoHeight();
        Point point = null;
        if (width > 0 && height > 0) {
            point = new Point(width, height);
        }
        return point;
    }

    @Override
    public int getVideoDuration() {
        return videoView == null ? 0 : videoView.getDuration();
    }

    @Override
    public long getVideoCurrentPosition() {
        return videoView == null ? 0 : videoView.getCurrentPosition();
    }

    private void setupSubtitles(MediaPlayer mp) {
        // When a track loads, caption visibility follows the stored setting and the CC button
        // persists each toggle. Otherwise captions and the button are hidden.
        if (loadSubtitleTrack(mp)) {
            boolean subtitleOn = SettingsManager.getInstance().isVideoPlayerCCOn();
            subtitleLayout.setVisibility(subtitleOn ? View.VISIBLE : View.GONE);
            controlHandler.setCCButtonOn(subtitleOn);
            controlHandler.setCCButtonVisibility(View.VISIBLE);
            controlHandler.setSubtitleChangeListener(new VideoPlayerControlHandler.OnCCButtonChangeListener() {
                @Override
                public void onCCOn() {
                    SettingsManager.getInstance().setVideoPlayerCCOn(true);
                    subtitleLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onCCOff() {
                    SettingsManager.getInstance().setVideoPlayerCCOn(false);
                    subtitleLayout.setVisibility(View.GONE);
                }
            });

        } else {
            subtitleLayout.setVisibility(View.GONE);
            controlHandler.setCCButtonVisibility(View.GONE);
        }
    }

    @SuppressLint("NewApi")
    public boolean loadSubtitleTrack(MediaPlayer mp) {
        // Returns false below Jelly Bean. An exception from getTrackInfo is logged and treated as
        // no track found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int targetTrack = -1;
            try {
                MediaPlayer.TrackInfo[] trackInfos = mp.getTrackInfo();
                targetTrack = findSubtitleTrack(trackInfos);
            } catch (Exception ex) {
                Logger.logDebug(ex.getMessage());
            }

            if (targetTrack >= 0) {
                Logger.logDebug("selected subtitle track[" + targetTrack + "]");
                mp.selectTrack(targetTrack);

                mp.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                    @Override
                    public void onTimedText(MediaPlayer mp, TimedText text) {
                        // Each callback hands the layout a single cue. The text is empty when the
                        // TimedText or its text is null.
                        String captionText = "";
                        if (text != null && text.getText() != null) {
                            captionText = text.getText();
                        }
                        ArrayList<com.google.android.b.i.b_2> captions = new ArrayList<com.google.android.b.i.b_2>();
                        captions.add(new com.google.android.b.i.b_2(captionText));
                        subtitleLayout.setCues(captions);
                    }
                });
            }

            return targetTrack >= 0;
        }

        return false;
    }

    @SuppressLint("NewApi")
    private int findSubtitleTrack(MediaPlayer.TrackInfo[] trackInfos) {
        //Finding appropriate TIMED_TEXT track:
        // 1. a track matching the default language (or any track if no default language is set) takes priority
        // 2. english language is preferred next
        // 3. if above does not succeed take whatever there is
        int bestTrack = -1;
        // Only timed-text tracks are scored, and the index is -1 when there are none.
        Locale defaultLocale = Locale.getDefault();
        int trackScore = -1;

        for (int i = 0; i < trackInfos.length; i++) {
            logTrackInfo(i, trackInfos[i]);

            if (MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT == trackInfos[i].getTrackType()) {
                String language = trackInfos[i].getLanguage();

                boolean languageIsDefault = true;

                // A locale with an empty language leaves languageIsDefault true, so every
                // timed-text track gets the default bonus.
                if (defaultLocale != null && !(defaultLocale.getLanguage().equals(""))) {
                    languageIsDefault = defaultLocale.getISO3Language().equals(language) ||
                            defaultLocale.getLanguage().equals(language);
                }

                boolean languageIsEnglish = Locale.ENGLISH.getISO3Language().equals(language) ||
                        Locale.ENGLISH.getLanguage().equals(language);

                // A default-language match scores 4 and English adds 1, so English on an English
                // device scores 5. Example on a French device with tracks eng and fra: eng scores
                // 1 and fra scores 4, so fra wins.
                int score = (languageIsDefault ? 4 : 0) + (languageIsEnglish ? 1 : 0);

                // Strict comparison keeps the earliest track among equal scores, and any
                // timed-text track beats the initial -1.
                if (score > trackScore) {
                    trackScore = score;
                    bestTrack = i;
                }
            }
        }

        return bestTrack;
    }

    @SuppressLint("NewApi")
    private void logTrackInfo(int index, MediaPlayer.TrackInfo trackInfo) {
        // The string is built only when debug logging is on.
        if (Logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("track[").append(index).append("]: ");

            switch (trackInfo.getTrackType()) {
                case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
                    sb.append("TYPE_TIMEDTEXT");
                    break;
                case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                    sb.append("TYPE_VIDEO");
                    break;
                case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                    sb.append("TYPE_AUDIO");
                    break;
                default:
                    sb.append("TYPE_UNKNOWN");
                    break;
            }

            sb.append(" language:").append(trackInfo.getLanguage());
            Logger.logDebug(sb.toString());
        }
    }

    @SuppressLint("NewApi")
    private void setInfoListener(MediaPlayer mp) {
        mp.setOnInfoListener(this);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Buffering start and end toggle the progress view and notify the base class. Every code
        // returns true.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                showProgressView();
                onBufferingStart();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                hideProgressView();
                onBufferingEnd();
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                hideProgressView();
                // On rendering start, controls are enabled only on the details screen or for
                // content, not for an ad shown elsewhere.
                if (isDetailsActivity || isPlayingContentVideo()) {
                    controlHandler.setEnabled(true);
                }
                break;
        }
        return true;
    }

    @Override
    public void onVideoReadyCallback() {
        // Only marks readiness; see releaseAdVideo for the conditions.
        releaseAdVideo();
    }

    @Override
    public void onCastManagerItemPrepared(boolean buffering) {
        // Playback moves to the cast device, so onVPause and onVResume skip local player work from
        // now on.
        this.isCasting = true;
        if (videoView != null) {
            videoView.setCasting(true);
        }
    }

    @Override
    public void onCastManagerItemFinished() {
        if (videoView != null) {
            // Content end is handled as a local completion and the view leaves cast mode.
            // isPlayingContentVideo is checked again after onCompletion, which may have changed
            // it, before the device is disconnected. For an ad, the view is just marked as ended.
            if (videoView.isPlayingContentVideo()) {
                videoView.setPlaying(false);
                onCompletion(null);
                videoView.setCasting(false);
                if (!isPlayingContentVideo()) {
                    CastManager.getInstance().disconnectDevice(true);
                }
                hideProgressView();
                videoView.pause();
            } else {
                // Video ad
                videoView.setEnded();
            }
        }
    }

    @Override
    public void onCastManagerPlayingStatusUpdate(boolean isPlaying) {
        if (videoView != null) {
            // Mirrors the remote playing state so the controls match it.
            videoView.setPlaying(isPlaying);
        }
    }

    @Override
    public int getCurrentPosition() {
        return videoView != null ? videoView.getCurrentPosition() : 0;
    }

    @Override
    protected void stopCasting() {
        // Returns to local playback. If the ad has finished, videoAdRequested is reset and the
        // content URL is reloaded into the view; otherwise ads are requested again.
        if (videoView != null) {
            videoView.setCasting(false);
        }
        isCasting = false;

        if (isVideoAdFinished()) {
            videoAdRequested = false;

            if (videoView != null) {
                hideProgressView();
                videoView.setVideoPath(params.getVideoUrl());
            }
        } else {
            mAdVideo.requestAndPlayAds();
        }
    }
}
