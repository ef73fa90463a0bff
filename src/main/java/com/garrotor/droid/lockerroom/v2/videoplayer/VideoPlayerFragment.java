package com.garrotor.droid.lockerroom.v2.videoplayer;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrotor.advert.video.AdVideoView;
import com.garrotor.advert.video.VideoPlayer;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.PageviewHandler;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.VideoPlayerReportingActivity;
import com.garrotor.droid.lockerroom.v2.videoplayer.cast.CastItem;
import com.garrotor.droid.lockerroom.v2.videoplayer.cast.CastManager;
import com.garrotor.droid.lockerroom.v2.videoplayer.cast.CastManagerListener;
import com.garrotor.droid.lockerroom.v2.videoplayer.cast.ChromeCastException;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.b.i.SubtitleLayout;

/**
 * Base of the ExoPlayer and native player fragments: builds the player screen (ad view around the
 * player's display view, subtitles, progress, error view), runs the preroll through the ad view and
 * hands the content to Chromecast when a route is connected.
 */
public abstract class VideoPlayerFragment extends CommonVideoPlayerFragment implements VideoSeekListener,
        VideoPlayerListener, CastManagerListener {

    /**
     * Switches the host to a player fragment built with forceNative, after ExoPlayer failed.
     */
    public interface NativePlayerFallback {
        void onNativePlayerFallback(VerveFragmentActivity verveFragmentActivity);
    }

    public interface VideoCloseAndFullScreenCallback {
        void onToggleFullScreenVideo();

        void onCloseVideo();
    }

    /**
     * Hears play and pause from the player controls: keeps the screen on while playing.
     */
    public class VideoViewStateListener implements VideoPlayerView.VideoPlayerViewListener {
        @Override
        public void onStart(boolean triggeredByUser) {
            setKeepScreenOn(true);
            onVideoResumed(!triggeredByUser);
        }

        @Override
        public void onPause() {
            setKeepScreenOn(false);
            onVideoPaused();
        }
    }

    protected VideoPlayerParams params;
    protected VideoPlayerControlHandler controlHandler;
    protected long currentPosition;
    protected View errorView;
    protected ViewGroup rootView;
    protected SubtitleLayout subtitleLayout;
    protected AdVideoView mAdVideo;
    protected boolean isCasting;
    protected boolean isDetailsActivity;
    protected boolean isForceNativeCallback;
    protected boolean videoAdRequested;
    protected boolean videoReady;
    protected VideoCloseAndFullScreenCallback videoCloseAndFullScreenCallback;

    private View progressView;
    private NativePlayerFallback nativePlayerFallback;
    private boolean limitedAdTracking;
    private boolean fullScreen;
    private int translationY;

    /**
     * Native player when forced (fallback) or chosen in the admin settings, ExoPlayer otherwise.
     */
    public static VideoPlayerFragment getFragment(VideoPlayerParams params, boolean isDetailsActivity,
                                                  boolean forceNative, boolean limitedAdTracking) {
        VideoPlayerFragment fragment;
        if (forceNative || SettingsManager.getInstance().getUseNativePlayer()) {
            fragment = NativeVideoPlayerFragment.newInstance(params);
            fragment.isForceNativeCallback = forceNative;
        } else {
            fragment = ExoVideoPlayerFragment.newInstance(params);
        }
        fragment.isDetailsActivity = isDetailsActivity;
        fragment.limitedAdTracking = limitedAdTracking;
        return fragment;
    }

    public void setVideoParams(VideoPlayerParams params) {
        this.params = params;
    }

    protected abstract void initVideoControls(View contentView);

    protected abstract boolean isPlayingContentVideo();

    protected abstract void setIsPlayingContentVideo(boolean isPlayingContentVideo);

    protected abstract VideoPlayerControlHandler.PlayerControlHandlerInterface getPlayerControlInterface();

    protected abstract View createVideoDisplayView(View contentView);

    protected abstract VideoPlayer getInternalVideoPlayer();

    protected abstract void stopCasting();

    /**
     * Inflates the player screen. The control bar of the layout stays hidden until a control
     * handler shows it.
     */
    protected View initUI() {
        rootView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.video_player_fragment, null);
        View controls = rootView.findViewById(R.id.video_controls);
        if (controls != null) {
            controls.setVisibility(View.GONE);
        }
        progressView = rootView.findViewById(R.id.video_progress);
        errorView = rootView.findViewById(R.id.video_error_view);
        errorView.findViewById(R.id.video_error_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryAgain();
            }
        });
        subtitleLayout = (SubtitleLayout) rootView.findViewById(R.id.video_subtitles);
        subtitleLayout.setVisibility(View.GONE);
        initView(rootView, R.id.video_ad_view);
        return rootView;
    }

    /**
     * Puts the player's display view into the ad view, which plays the preroll (if a VAST tag is
     * configured) and then the content on the same player.
     */
    protected void initView(ViewGroup createView, int videoId) {
        mAdVideo = (AdVideoView) createView.findViewById(videoId);
        mAdVideo.setCustomVideoPlayer(createVideoDisplayView(createView), getInternalVideoPlayer());
        mAdVideo.setContentVideoPath(getVideoUrl());
        mAdVideo.setAdTagUrl(getAdTagUrl());
        mAdVideo.setAdTimeout(VerveUtils.getVastTimeout());
        mAdVideo.setOnAdEventListener(new AdVideoView.OnAdEvent() {
            @Override
            public void onAdEvent(AdEvent event) {
                Logger.logDebug("VideoPlayerFragment ad event");
            }

            @Override
            public void onAdError(AdErrorEvent event) {
                Logger.logDebug("VideoPlayerFragment ad error");
            }

            @Override
            public void onAdTimeout() {
                Logger.logDebug("VideoPlayerFragment ad timeout");
            }

            @Override
            public void onAdNoNetwork() {
                hideProgressView();
                showErrorView(getString(R.string.video_error_no_connection));
            }
        });
    }

    public boolean isViewCreated() {
        return rootView != null;
    }

    protected boolean isVideoAdFinished() {
        return mAdVideo == null || mAdVideo.adsFinished() || isPlayingContentVideo();
    }

    protected String getAdTagUrl() {
        return VerveUtils.isVastActive() ? VerveUtils.getVastUrl() : null;
    }

    public String getVideoUrl() {
        return params.getVideoUrl();
    }

    public String getVideoTitle() {
        return params.getTitle();
    }

    public String getVideoCaption() {
        return params.getCaption();
    }

    public String getMimeType() {
        return params.getMimeType();
    }

    public boolean isLiveStream() {
        return params.isLiveStream();
    }

    public boolean isLimitedAdTracking() {
        return limitedAdTracking;
    }

    protected NativePlayerFallback getNativePlayerCallback() {
        return nativePlayerFallback;
    }

    public void setNativePlayerFallback(NativePlayerFallback nativePlayerFallback) {
        this.nativePlayerFallback = nativePlayerFallback;
    }

    public void setVideoCloseAndFullScreenCallback(VideoCloseAndFullScreenCallback callback) {
        this.videoCloseAndFullScreenCallback = callback;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public int getTranslationY() {
        return translationY;
    }

    public void setTranslationY(int translationY) {
        this.translationY = translationY;
    }

    protected void showProgressView() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgressView() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    protected void showErrorView(String message) {
        if (errorView != null) {
            ((TextView) errorView.findViewById(R.id.video_error_text)).setText(message);
            errorView.setVisibility(View.VISIBLE);
        }
        if (controlHandler != null) {
            controlHandler.hide();
        }
    }

    protected void hideError() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    protected void showAdPlayingControls() {
        if (controlHandler != null) {
            controlHandler.showControls(isDetailsActivity ? VideoPlayerControlHandler.ControlsType.TYPE_AD_PLAYING_INLINED
                    : VideoPlayerControlHandler.ControlsType.TYPE_AD_PLAYING);
        }
    }

    public void forceHideVideoControls() {
        if (controlHandler != null) {
            controlHandler.hide();
        }
    }

    protected void setKeepScreenOn(boolean keepScreenOn) {
        if (rootView != null) {
            rootView.setKeepScreenOn(keepScreenOn);
        }
    }

    /**
     * Connects the player to Chromecast: the route button, this fragment as listener and the item
     * to load on the receiver once a session is up.
     */
    protected void prepareCastItem(String url) {
        CastManager castManager = CastManager.getInstance();
        if (castManager == null || TextUtils.isEmpty(url)) {
            return;
        }
        castManager.setCastManagerListener(this);
        if (controlHandler != null && controlHandler.getCastButton() != null) {
            castManager.initMediaRouterButton(controlHandler.getCastButton());
        }
        castManager.prepare(url.equals(getVideoUrl()) ? CastItem.createItem(params) : CastItem.createForAd(url));
    }

    protected void destroy() {
        CastManager castManager = CastManager.getInstance();
        if (castManager != null) {
            castManager.setCastManagerListener(null);
        }
        if (controlHandler != null) {
            controlHandler.destroy();
            controlHandler = null;
        }
        if (mAdVideo != null) {
            mAdVideo.destroy();
            mAdVideo = null;
        }
        rootView = null;
    }

    @Override
    public void onVDestroy() {
        super.onVDestroy();
        if (isViewCreated()) {
            destroy();
        }
    }

    // VideoPlayerListener

    @Override
    public void onBufferingStart() {
        showProgressView();
    }

    @Override
    public void onBufferingEnd() {
        hideProgressView();
    }

    @Override
    public void onVideoEnterPlayMode() {
        hideError();
        setKeepScreenOn(true);
        if (controlHandler != null) {
            controlHandler.showControls(isDetailsActivity ? VideoPlayerControlHandler.ControlsType.TYPE_INLINED
                    : VideoPlayerControlHandler.ControlsType.TYPE_MIXED_MEDIA);
        }
    }

    @Override
    public void onVideoPlayEnd() {
        setKeepScreenOn(false);
        currentPosition = 0;
        if (isPlayingContentVideo() && getActivity() instanceof VideoPlayerReportingActivity) {
            ((VideoPlayerReportingActivity) getActivity()).reportVideo(PageviewHandler.VideoAction.VIDEO_END);
        }
    }

    @Override
    public void onVideoResumed(boolean wait) {
        if (controlHandler != null) {
            controlHandler.update();
        }
    }

    @Override
    public void onVideoPaused() {
        if (controlHandler != null) {
            controlHandler.update();
        }
    }

    @Override
    public void onError(String error) {
        Logger.logWarning("VideoPlayerFragment error: " + error);
        setKeepScreenOn(false);
    }

    // VideoSeekListener

    @Override
    public void onSeekStart(int position) {
        if (!isCasting) {
            showProgressView();
        }
    }

    @Override
    public void onSeekEnd(int position) {
        currentPosition = position;
        if (!isCasting) {
            hideProgressView();
        }
    }

    // CastManagerListener

    @Override
    public void onCastManagerLoadingStarted() {
        if (isCasting) {
            showProgressView();
        }
    }

    @Override
    public void onCastManagerLoadingFinished() {
        hideProgressView();
    }

    @Override
    public void onCastManagerItemError(Exception e) {
        Logger.logWarning("VideoPlayerFragment cast item error: " + e.getMessage());
        if (isCasting) {
            stopCasting();
        }
    }

    @Override
    public void onCastManagerSeek(int position) {
        currentPosition = position;
        if (controlHandler != null) {
            controlHandler.update();
        }
    }

    @Override
    public void onCastManagerChromeCastConnectionError(ChromeCastException e) {
        Logger.logWarning("VideoPlayerFragment cast connection error: " + e.getReason());
    }

    @Override
    public void onCastDisconnected() {
        if (isCasting) {
            stopCasting();
        }
    }
}
