/*
 * Plays a pre-roll ad and then the content video through one VerveExoPlayer drawn on a
 * SurfaceView, and reports playback to the ad layer through the VideoPlayer interface.
 * setVideoPath is the entry point: a URL equal to params.getVideoUrl() is played as content, and
 * any other URL is played as the ad. The fragment lifecycle hooks, the player's state callbacks
 * and the cast manager callbacks share currentPosition, playbackState and the needsPrepare flag.
 * initPlayer must run before startPlayback, and resetPlayer pairs the two so that each stream
 * starts on a fresh player. Every state change refreshes the subtitle controls, which also feed a
 * track-selection popup menu.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.accessibility.CaptioningManager;
import android.widget.PopupMenu;

import com.google.android.b.d.f_2;
import com.google.android.b.g.e_2;
import com.google.android.b.j_2;
import com.google.android.b.k.i;
import com.google.android.b.k.v;
import com.google.android.b.t;
import com.google.android.b.u;
import com.google.android.b.w;
import com.garrotor.advert.video.VideoPlayer;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.PageviewHandler;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.VideoPlayerReportingActivity;
import com.garrotor.droid.lockerroom.v2.videoplayer.cast.CastManager;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the ad layer's VideoPlayer contract (play, pause, seek and a callback list) and also
 * listens to VerveExoPlayer, so player events and ad commands meet in one object;
 * getInternalVideoPlayer returns this.
 */
public class ExoVideoPlayerFragment extends VideoPlayerFragment implements SurfaceHolder.Callback, com.google.android
    .b.a.b_2.b_3,
    VideoPlayer, VerveExoPlayer.CaptionListener, VerveExoPlayer.Id3MetadataListener, VerveExoPlayer.Listener {

  /**
   * Bundle key that onVSaveInstanceState writes autoPlay under and onVCreate reads it back from.
   */
  private static final String AUTO_PLAY_KEY = "ExoPlayerAutoPlay";
  /**
   * One instance is shared by every fragment; startPlayback installs it as the process-wide
   * default CookieHandler, and the static block limits it to cookies from the original server.
   */
  private static final CookieManager COOKIE_MANAGER = new CookieManager();

  private ExoPlayerControl playerControl;

  /**
   * Holds the last size reported by onVideoSizeChanged; getVideoSize returns it only while a
   * player exists and both values are positive.
   */
  private int videoWidth, videoHeight;

  private VerveExoPlayer exoPlayer;
  private boolean autoPlay;
  /**
   * Set in onVPause and cleared in onVResume; if the player reaches the ready state while it is
   * set, onStateChanged pauses the player instead of showing the video.
   */
  private boolean pausedByLifecycle;
  /**
   * initPlayer sets it for each fresh player and onError sets it again, and startPlayback calls
   * prepare only while it is set, so a player is prepared once until it is reset or fails.
   */
  private boolean needsPrepare;
  /**
   * Set when buffering starts; the ready state reports onBufferingEnd only if it is set.
   */
  private boolean buffering;

  /**
   * Local record used to choose which PlayerCallback event fires: play() from STOPPED fires
   * onPlay, and play() from PAUSED fires onResume.
   */
  private enum PlaybackState {
    STOPPED,
    PAUSED,
    PLAYING
  }

  private PlaybackState playbackState = PlaybackState.STOPPED;

  /**
   * Filled by addPlayerCallback; each videoAdPlayerCallbackOn* method notifies the entries in the
   * order they were added, and destroy clears the list.
   */
  private List<VideoPlayer.PlayerCallback> playerCallbacks = new ArrayList<>(1);

  protected boolean playingContentVideo;

  // Activity lifecycle

  public static ExoVideoPlayerFragment newInstance(VideoPlayerParams videoParams) {
    ExoVideoPlayerFragment videoFragment = new ExoVideoPlayerFragment();
    videoFragment.setVideoParams(videoParams);
    return videoFragment;
  }

  static {
    COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  private SurfaceHolder surfaceHolder;
  private SurfaceView surfaceView;
  /**
   * Inflated from a ViewStub in createVideoDisplayView; it covers the surface while paused in the
   * details activity and is hidden again on resume, on retry and on the first reported frame size.
   */
  private View shutterView;
  /**
   * Created with this as its listener; a() is called in onVCreate and onVPause, and b() in
   * onVDestroy.
   */
  private com.google.android.b.a.b_2 audioCapabilitiesReceiver;

  @Override
  public void onVCreate(Bundle savedInstanceState) {
    super.onVCreate(savedInstanceState);

    // Restore preserved auto play state.
    if (savedInstanceState != null) {
      // A saved value takes precedence over params, so a recreated fragment keeps the setting
      // stored by onVSaveInstanceState.
      autoPlay = savedInstanceState.getBoolean(AUTO_PLAY_KEY);
    } else {
      autoPlay = params.isAutoPlay();
    }

    audioCapabilitiesReceiver = new com.google.android.b.a.b_2(getContext(), this);
    audioCapabilitiesReceiver.a();
  }

  @Override
  public void onVResume() {
    super.onVResume();

    // While casting, the remote device owns playback, so no local player is created or resumed.
    if (isCasting) {
      return;
    }

    pausedByLifecycle = false;

    // Three cases: on the first resume, create the player and request ads; after the ad has
    // finished, restore content at currentPosition unless an error view is showing; otherwise the
    // ad is still running and is restarted from currentPosition.
    if (exoPlayer == null) {
      initPlayer();
      mAdVideo.requestAndPlayAds();
      videoAdRequested = true;
    } else if (isVideoAdFinished()) {
      // We've already loaded the ad and we don't have an error we can't recover from
      if (errorView == null || errorView.getVisibility() != View.VISIBLE) {
        shutterView.setVisibility(View.GONE);
        if (playerControl != null && !playerControl.isVideoAtEnd()) {
          // The seek is skipped for a video already at its end, so the ended state set by
          // onStateChanged is kept.
          playerControl.seekInternalTo((int) currentPosition);
          hideProgressView();
        }
        controlHandler.show();
      }
    } else {
      showProgressView();
      playerControl.start();
      playerControl.seekInternalTo((int) currentPosition);
      exoPlayer.setPlayWhenReady(true);
    }
    shutterView.setVisibility(View.GONE);
  }

  @Override
  public void onVPause() {
    super.onVPause();

    if (isCasting) {
      return;
    }
    pausedByLifecycle = true;
    if (exoPlayer != null) {
      // Recording PAUSED here makes a later play() fire onResume rather than onPlay.
      if (playerControl != null && playerControl.isPlaying()) {
        playbackState = PlaybackState.PAUSED;
        playerControl.pause();
      }
      // Save player progress if we are ready for that
      if (exoPlayer.getBufferedPercentage() > 0) {
        currentPosition = exoPlayer.getCurrentPosition();
      }
    }
    // In the details activity, cover the video with the shutter
    if (isDetailsActivity) {
      shutterView.setVisibility(View.VISIBLE);
    }

    // savePosition will handle saving the current ad position if necessary.
    if (!isVideoAdFinished()) {
      mAdVideo.savePosition();
    }

    audioCapabilitiesReceiver.a();
  }

  @Override
  public void onVDestroy() {
    super.onVDestroy();

    audioCapabilitiesReceiver.b();
    releasePlayer();
  }

  private void initPlayer() {
    // A new player always starts as STOPPED, so the first play() on it fires onPlay.
    playbackState = PlaybackState.STOPPED;

    // A player is created only when none exists; resetPlayer releases the old one first, so in
    // that path a new player is always built.
    if (exoPlayer == null) {
      exoPlayer = new VerveExoPlayer();
      exoPlayer.addListener(this);
      exoPlayer.setCaptionListener(this);
      exoPlayer.setMetadataListener(this);
    }
    // Seeks before prepare, so the stream starts from the saved position.
    exoPlayer.seekTo(currentPosition);
    needsPrepare = true;
    // Each call wraps the current player in a new ExoPlayerControl and hands it to controlHandler,
    // replacing the previous control.
    playerControl = new ExoPlayerControl(exoPlayer.getPlayer(), new VideoViewStateListener());
    controlHandler.setPlayerControl(playerControl);
  }

  /**
   * Uses exoPlayer directly, so initPlayer must have run since the last release; the renderer
   * builder is set before prepare, and the surface is attached before playWhenReady starts output.
   */
  private void startPlayback(int streamType, String videoUrl) {
    CookieHandler.setDefault(COOKIE_MANAGER);
    exoPlayer.setRendererBuilder(getRendererBuilder(streamType, videoUrl));
    if (needsPrepare) {
      exoPlayer.prepare();
      needsPrepare = false;
    }
    // The surface is attached here as well as in surfaceCreated because it may already exist
    // before the player does.
    exoPlayer.setSurface(surfaceView.getHolder().getSurface());
    exoPlayer.setPlayWhenReady(true);
    playbackState = PlaybackState.PLAYING;
    videoAdPlayerCallbackOnPlay();
    updateSubtitleState(haveSubtitles());
    prepareCastItem(videoUrl);
  }

  /**
   * Used whenever the stream switches between ad and content and on retries, because needsPrepare
   * and the renderer builder belong to one player instance.
   */
  private void resetPlayer() {
    releasePlayer();
    initPlayer();
  }

  private void releasePlayer() {
    // The control handler is detached first so that it no longer refers to the player that is
    // about to be released.
    if (controlHandler != null) {
      controlHandler.setPlayerControl(null);
    }
    if (exoPlayer != null) {
      exoPlayer.removeListener(this);
      exoPlayer.removeCaptionListener();
      exoPlayer.removeMetadataListener();
      exoPlayer.release();
      exoPlayer = null;
    }
    playerControl = null;
  }

  @Override
  public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = initUI();
    initVideoControls(view);
    showAdPlayingControls();
    return view;
  }

  @Override
  protected void destroy() {
    releasePlayer();
    if (playerCallbacks != null) {
      playerCallbacks.clear();
    }
    super.destroy();
  }

  @Override
  protected void initVideoControls(View contentView) {
    // Full screen and close forward to videoCloseAndFullScreenCallback only when it is set;
    // onTogglePlay only updates playbackState and does not touch the player.
    controlHandler = new VideoPlayerControlHandler(contentView
        .findViewById(R.id.video_controls), this, new VideoPlayerControlHandler.VideoControlCallback() {

      @Override
      public void toggleFullScreen() {
        if (videoCloseAndFullScreenCallback != null) videoCloseAndFullScreenCallback.onToggleFullScreenVideo();
      }

      @Override
      public void onTogglePlay() {
        // Any state other than PAUSED, including STOPPED, becomes PAUSED.
        if (playbackState == PlaybackState.PAUSED) {
          playbackState = PlaybackState.PLAYING;
        } else {
          playbackState = PlaybackState.PAUSED;
        }
      }

      @Override
      public void onCloseVideo() {
        if (videoCloseAndFullScreenCallback != null) videoCloseAndFullScreenCallback.onCloseVideo();
      }
    }, false);
  }

  @Override
  protected boolean isPlayingContentVideo() {
    return playingContentVideo;
  }

  @Override
  protected void setIsPlayingContentVideo(boolean isPlayingContentVideo) {
    this.playingContentVideo = isPlayingContentVideo;
  }

  @Override
  protected VideoPlayerControlHandler.PlayerControlHandlerInterface getPlayerControlInterface() {
    return playerControl;
  }

  @Override
  protected View createVideoDisplayView(View contentView) {
    // The SurfaceView is built in code, and this is registered as the holder callback so
    // surfaceCreated and surfaceDestroyed can attach and detach the player's output.
    surfaceView = new SurfaceView(contentView.getContext());
    shutterView = ((ViewStub) contentView.findViewById(R.id.shutter)).inflate();
    surfaceHolder = surfaceView.getHolder();
    surfaceHolder.addCallback(this);
    return surfaceView;
  }

  @Override
  protected VideoPlayer getInternalVideoPlayer() {
    return this;
  }

  // video ad player implementation

  public void videoAdPlayerCallbackOnPlay() {
    if (playerCallbacks != null) {
      for (VideoPlayer.PlayerCallback playerCallbackObject : playerCallbacks) {
        playerCallbackObject.onPlay();
      }
    }
  }

  public void videoAdPlayerCallbackOnPause() {
    if (playerCallbacks != null) {
      for (VideoPlayer.PlayerCallback playerCallbackObject : playerCallbacks) {
        playerCallbackObject.onPause();
      }
    }
  }

  public void videoAdPlayerCallbackOnResume() {
    if (playerCallbacks != null) {
      for (VideoPlayer.PlayerCallback playerCallbackObject : playerCallbacks) {
        playerCallbackObject.onResume();
      }
    }
  }

  public void videoAdPlayerCallbackOnCompleted() {
    if (playerCallbacks != null) {
      for (VideoPlayer.PlayerCallback playerCallbackObject : playerCallbacks) {
        playerCallbackObject.onCompleted();
      }
    }
  }

  public void videoAdPlayerCallbackOnError() {
    if (playerCallbacks != null) {
      for (VideoPlayer.PlayerCallback playerCallbackObject : playerCallbacks) {
        playerCallbackObject.onError();
      }
    }
  }

  @Override
  public void play() {
    // Does nothing without a playerControl; from PLAYING it restarts the control but fires no
    // callback.
    if (playerControl != null) {
      playerControl.start();
      switch (playbackState) {
        case STOPPED:
          videoAdPlayerCallbackOnPlay();
          break;
        case PAUSED:
          videoAdPlayerCallbackOnResume();
          break;
        default:
          break;
      }
      playbackState = PlaybackState.PLAYING;
    }
  }

  @Override
  public void pause() {
    if (playerControl != null) {
      // pause works as a toggle: when already PAUSED it delegates to play(), which fires onResume.
      if (playbackState == PlaybackState.PAUSED) {
        play();
      } else {
        playerControl.pause();
        videoAdPlayerCallbackOnPause();
        playbackState = PlaybackState.PAUSED;
      }
    }
  }

  @Override
  public int getCurrentPosition() {
    // When casting, the position comes from playerControl; otherwise from the local player, or 0
    // when there is none; the long position is cut down to int.
    return isCasting ? playerControl.getCurrentPosition() : exoPlayer != null ? (int) exoPlayer
        .getCurrentPosition() : 0;
  }

  @Override
  public void seekTo(int value) {
    if (playerControl != null) {
      playerControl.seekInternalTo(value);
    }
  }

  @Override
  public int getDuration() {
    return isCasting ? playerControl.getDuration() : exoPlayer != null ? (int) exoPlayer.getDuration() : 0;
  }

  // unused functions
  @Override
  public void stopPlayback() {
  }

  @Override
  public void disablePlaybackControls() {
  }

  @Override
  public void enablePlaybackControls() {
  }

  @Override
  public void setVideoPath(String videoPath) {
    if (!isDetailsActivity) controlHandler
        .showControls(VideoPlayerControlHandler.ControlsType.TYPE_MIXED_MEDIA);
    showProgressView();

    // The content URL from params picks the content branch; any other path is treated as the ad.
    if (params.getVideoUrl().equals(videoPath)) {
      VideoPlayerReportingActivity activity = (VideoPlayerReportingActivity) getActivity();
      if (activity != null && !activity.isFinishing()) {
        activity.reportVideo(PageviewHandler.VideoAction.VIDEO_START);
      }

      // With an ad tag the current player has just played the ad, so it is rebuilt before content;
      // without one, the player from initPlayer is used as is.
      if (!TextUtils.isEmpty(getAdTagUrl())) {// has ad video
        resetPlayer();
      }
      playingContentVideo = true;

      startPlayback(params.getStreamType(), videoPath);
      if (isDetailsActivity) {
        controlHandler.showControls(isDetailsActivity ? VideoPlayerControlHandler.ControlsType.TYPE_INLINED :
            VideoPlayerControlHandler.ControlsType.TYPE_MIXED_MEDIA);
      }
    } else { // Play the ad video
      VideoPlayerReportingActivity activity = (VideoPlayerReportingActivity) getActivity();
      if (activity != null && !activity.isFinishing()) {
        activity.reportVideo(PageviewHandler.VideoAction.PREROLL_AD_START);
      }

      showAdPlayingControls();
      resetPlayer();

      // Stream type 3 matches no case in getRendererBuilder, so the ad always uses
      // ExoExtractorRendererBuilder.
      startPlayback(3, videoPath);
    }
  }

  @Override
  public void addPlayerCallback(VideoPlayer.PlayerCallback playerCallback) {
    if (playerCallbacks != null) {
      playerCallbacks.add(playerCallback);
    }
  }

  @Override
  public void removePlayerCallback(VideoPlayer.PlayerCallback playerCallback) {
    if (playerCallbacks != null) {
      playerCallbacks.remove(playerCallback);
    }
  }


  @Override
  public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    shutterView.setVisibility(View.GONE);
    videoWidth = width;
    videoHeight = height;
    // Scales the width by the pixel ratio before dividing; for example 1280x720 with ratio 1 gives
    // about 1.78. A height of 0 falls back to 1 to avoid dividing by zero.
    float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
    mAdVideo.setAspectRatio(aspectRatio);
  }

  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {
    // The surface can exist before the player; in that case startPlayback attaches it later.
    if (exoPlayer != null) {
      exoPlayer.setSurface(surfaceHolder.getSurface());
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int formatid, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    if (exoPlayer != null) {
      // Detaches the player from the surface before the holder finishes destroying it.
      exoPlayer.blockingClearSurface();
    }
  }

  @Override
  public void onStateChanged(boolean playWhenReady, int playbackState) {
    Logger.logDebug(String.format(
        Locale.US,
        "ExoPlayer - onPlayerStateChanged: playWhenReady: %b, playbackState: %d",
        playWhenReady,
        playbackState));

    // The cases are numeric state codes passed by VerveExoPlayer; code 2 is not handled and only
    // reaches the subtitle refresh below.
    switch (playbackState) {
      case 1: // idle
        videoReady = false;
        break;
      case 3: // buffering
        buffering = true;
        showProgressView();
        onBufferingStart();
        break;
      case 4: // ready
        if (isViewCreated()) {
          // If ready arrives after onVPause, the player is held paused, and the break skips hiding
          // the progress view and the start reporting.
          if (pausedByLifecycle) {
            this.playbackState = PlaybackState.PAUSED;
            playerControl.pause();
            break;
          }
          hideProgressView();
          // Outside the details activity, the controls are enabled only once content is playing,
          // so they stay disabled during the ad.
          if (isDetailsActivity || isPlayingContentVideo()) {
            controlHandler.setEnabled(true);
          }
          if (buffering) {
            onBufferingEnd();
            setKeepScreenOn(true);
          }
          // videoReady and reportStart apply only to content, that is, after the ad has finished.
          if (isVideoAdFinished()) {
            videoReady = true;
            onVideoEnterPlayMode();
            playerControl.reportStart(false);
          }
        }
        break;
      case 5: // ended
        // Marking the video at its end makes onVResume skip the re-seek, and STOPPED makes the
        // next play() fire onPlay.
        setKeepScreenOn(false);
        playerControl.setVideoAtEnd(true);
        if (!isDetailsActivity) {
          controlHandler.show();
        }
        this.playbackState = PlaybackState.STOPPED;
        videoAdPlayerCallbackOnCompleted();
        onVideoPlayEnd();
        break;
    }
    // Runs on every state change, so the CC button follows text tracks as they become available.
    updateSubtitleState(haveSubtitles());
  }

  @Override
  public void onError(Exception exception) {
    // The exception's message is the default; the checks below replace it with a resource string
    // for the known exception types.
    String errorString = exception.getMessage();

    if (exception instanceof f_2) {
      f_2 drmException = (f_2) exception;
      // Picks one of three DRM message resources, based on v.a and the exception's c field.
      errorString = getString(v.a < 18 ? R.string.exo_player_error_drm_not_supported :
          (drmException.c == 1 ? R.string.exo_player_error_drm_unsupported_scheme :
              R.string.exo_player_error_drm_unknown));
    } else if (exception instanceof j_2) {
      Throwable cause = exception.getCause();
      if (cause instanceof t.a_2) {
        t.a_2 decoderInitializationException = (t.a_2) cause;
        // When c is null, the message names a decoder-query failure, a missing secure decoder or a
        // missing decoder, formatted with field a; otherwise the message is formatted with c.
        if (decoderInitializationException.c == null) {
          if (decoderInitializationException.getCause() instanceof u.b_2) {
            errorString = getString(R.string.exo_player_error_querying_decoders);
          } else if (decoderInitializationException.b) {
            errorString = getString(R.string.exo_player_error_no_secure_decoder, decoderInitializationException.a);
          } else {
            errorString = getString(R.string.exo_player_error_no_decoder, decoderInitializationException.a);
          }
        } else {
          errorString = getString(R.string.exo_player_error_instantiating_decoder,
              decoderInitializationException.c);
        }
      }
    }
    errorString = "Player Error: " + errorString;
    handlePlayerError(errorString);
    // Forces prepare on the next startPlayback, since the failed player needs preparing again.
    needsPrepare = true;
  }

  private void handlePlayerError(String errorMessage) {
    // Registered callbacks always receive onError, but an error during the ad shows nothing here;
    // user-visible handling starts once the ad has finished or content is playing.
    videoAdPlayerCallbackOnError();
    if (isVideoAdFinished() || playingContentVideo) {
      // On a 403 error, fall back to the native player
      if (!TextUtils.isEmpty(errorMessage) && errorMessage.contains("403")) {
        NativePlayerFallback nativePlayerFallback = getNativePlayerCallback();
        if (nativePlayerFallback != null) {
          nativePlayerFallback.onNativePlayerFallback((VerveFragmentActivity) getActivity());
        }
      } else {
        hideProgressView();
        showErrorView(errorMessage);
        onError(errorMessage);
      }
    }
  }

  @Override
  public int getVideoDuration() {
    return exoPlayer != null ? (int) exoPlayer.getDuration() : 0;
  }

  @Override
  public Point getVideoViewSize() {
    int width = surfaceView.getWidth();
    int height = surfaceView.getHeight();
    // Returns null until the surface has been laid out with both dimensions positive.
    if (width > 0 && height > 0) {
      return new Point(width, height);
    }
    return null;
  }

  @Override
  public Point getVideoSize() {

    if (exoPlayer != null) {
      if (videoWidth > 0 && videoHeight > 0) {
        return new Point(videoWidth, videoHeight);
      }
      return null;
    } else {
      return null;
    }
  }

  @Override
  public long getVideoCurrentPosition() {
    return exoPlayer.getCurrentPosition();
  }

  @Override
  protected void tryAgain() {
    // Rebuilds the player for a retry; content restarts only if ads were requested before, and
    // then resumes from currentPosition when one was saved.
    hideError();
    surfaceView.setVisibility(View.VISIBLE);
    shutterView.setVisibility(View.GONE);
    showProgressView();
    autoPlay = true;
    resetPlayer();
    if (videoAdRequested) {
      startPlayback(params.getStreamType(), params.getVideoUrl());
    }
    if (currentPosition > 0) {
      playerControl.startFromPosition((int) currentPosition);
    }
  }

  @Override
  public boolean isVideoPlaying() {
    // True whenever the player reports state 4 (ready), whether or not it is set to play.
    return exoPlayer != null && (exoPlayer.getPlaybackState() == 4);
  }

  @Override
  public void onSeekEnd(int value) {
    super.onSeekEnd(value);
  }

  @Override
  public void onVSaveInstanceState(Bundle outState) {
    super.onVSaveInstanceState(outState);
    outState.putBoolean(AUTO_PLAY_KEY, autoPlay);
  }

  @Override
  public void onCues(List<com.google.android.b.i.b_2> cues) {
    // Cues go straight to the subtitle layout; its visibility is managed by updateSubtitleState.
    subtitleLayout.setCues(cues);
  }

  @Override
  public void onId3Metadata(Map<String, Object> metadata) {
    // Only logs: the TXXX, PRIV and GEOB keys cast their values to frame types and log chosen
    // fields, and any other key logs its name alone.
    for (Map.Entry<String, Object> entry : metadata.entrySet()) {
      if ("TXXX".equals(entry.getKey())) {
        com.google.android.b.g.f_2 txxxFrame = (com.google.android.b.g.f_2) entry.getValue();
        Logger.logDebug(
            String.format(
                "Exo Player - ID3 TimedMetadata %s: description=%s, value=%s",
                "TXXX",
                txxxFrame.b,
                txxxFrame.c));
      } else if ("PRIV".equals(entry.getKey())) {
        e_2 privFrame = (e_2) entry.getValue();
        Logger.logDebug(String.format("Exo Player - ID3 TimedMetadata %s: owner=%s",
            "PRIV", privFrame.b));
      } else if ("GEOB".equals(entry.getKey())) {
        com.google.android.b.g.a_2 geobFrame = (com.google.android.b.g.a_2) entry.getValue();
        Logger.logDebug(String.format(
            "Exo Player - ID3 TimedMetadata %s: mimeType=%s, filename=%s, description=%s",
            "GEOB",
            geobFrame.b,
            geobFrame.c,
            geobFrame.d));
      } else {
        Logger.logDebug(String.format("Exo Player - ID3 TimedMetadata %s", entry.getKey()));
      }
    }
  }

  /**
   * The state last applied by updateSubtitleState; the method acts only when this changes, so the
   * repeated calls from onStateChanged do nothing most of the time.
   */
  private boolean subtitlesEnabled;

  private void updateSubtitleState(boolean enabled) {
    if (enabled != subtitlesEnabled) {
      subtitlesEnabled = enabled;
      if (enabled) {
        boolean ccVisible = SettingsManager.getInstance().isVideoPlayerCCOn();
        // The stored CC preference sets the initial visibility and button state.
        subtitleLayout.setVisibility(ccVisible ? View.VISIBLE : View.GONE);
        controlHandler.setCCButtonOn(ccVisible);
        controlHandler.setCCButtonVisibility(View.VISIBLE);
        controlHandler.setSubtitleClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            boolean ccVisible = SettingsManager.getInstance().isVideoPlayerCCOn();
            // With more than one text track the button opens a menu; with one, it flips the stored
            // preference and the layout directly.
            if (shouldShowTrackSelection()) {
              controlHandler.setCCButtonOn(ccVisible);
              showTrackMenu(controlHandler.getCCButton(), ccVisible);
            } else {
              boolean ccChecked = !ccVisible;
              SettingsManager.getInstance().setVideoPlayerCCOn(ccChecked);
              controlHandler.setCCButtonOn(ccChecked);
              subtitleLayout.setVisibility(ccChecked ? View.VISIBLE : View.GONE);
              int track = ccChecked ? 0 : 1;
              exoPlayer.setSelectedTrack(TEXT_TRACK_TYPE, track);
            }
          }
        });
      } else {
        subtitleLayout.setVisibility(View.GONE);
        controlHandler.setCCButtonVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onAudioCapabilitiesChanged(com.google.android.b.a.a_2 audioCapabilities) {
    if (exoPlayer != null) {
      // Any change in audio capabilities only calls setBackgrounded(false) on an existing player.
      exoPlayer.setBackgrounded(false);
    }
  }

  public VerveExoPlayer.RendererBuilder getRendererBuilder(int streamType, String url) {
    // The user agent comes from the http.agent system property and is passed to every builder.
    String userAgent = System.getProperty("http.agent");
    VerveExoPlayer.RendererBuilder rendererBuilder;
    switch (streamType) {
      case 0: // DASH
        rendererBuilder = new ExoDashRendererBuilder(getContext(), userAgent, url);
        break;
      case 1: // Smooth Streaming
        rendererBuilder = new ExoSmoothStreamingRendererBuilder(getContext(), userAgent, url);
        break;
      case 2: // HLS
        rendererBuilder = new ExoHlsRendererBuilder(getContext(), userAgent, url);
        break;
      default:
        // Every unmatched stream type, including the 3 used for ads, ends up here.
        rendererBuilder = new ExoExtractorRendererBuilder(getContext(), userAgent, url);
    }
    return rendererBuilder;
  }

  private boolean hasTrackType(int trackType) {
    return exoPlayer != null && exoPlayer.getTrackCount(trackType) > 0;
  }

  @TargetApi(19)
  public boolean haveSubtitles() {
    // Subtitles need at least one text track, and when the v.a check passes, captioning must also
    // be enabled in the system CaptioningManager; while captioning is disabled, the caption
    // listener is removed.
    boolean haveSubtitles = hasTrackType(TEXT_TRACK_TYPE);
    if (v.a >= 19) {
      CaptioningManager captioningManager =
          (CaptioningManager) (getContext().getSystemService(Context.CAPTIONING_SERVICE));
      haveSubtitles &= captioningManager.isEnabled();
      if (!captioningManager.isEnabled()) {
        exoPlayer.removeCaptionListener(); // disable text rendering
      }
    }
    return haveSubtitles;
  }

  private static final int MENU_GROUP_ID = 1;
  /**
   * Track type used for text tracks; showTrackMenu passes the same value as the literal 2.
   */
  private static final int TEXT_TRACK_TYPE = 2;

  /**
   * If i is set the label is "auto"; otherwise i.b picks resolution and bitrate, i.a picks
   * language, channels and bitrate, and other formats get language and bitrate, each followed by
   * the label. For example j=1280, k=720, e=2500000 and c=null gives "1280x720, 2.50Mbit".
   */
  private static String describeFormat(w format) {
    String trackDescription;
    if (format.i) {
      trackDescription = "auto";
    } else {
      if (i.b(format.d)) {
        trackDescription = joinLabels(joinLabels(formatResolution(format), formatBitrate(format)),
            formatLabel(format));
      } else if (i.a(format.d)) {
        trackDescription = joinLabels(
            joinLabels(joinLabels(formatLanguage(format), formatChannels(format)), formatBitrate(format)),
            formatLabel(format));
      } else {
        trackDescription = joinLabels(joinLabels(formatLanguage(format), formatBitrate(format)),
            formatLabel(format));
      }
      // Used when every part came out empty.
      if (trackDescription.length() == 0) {
        trackDescription = "unknown";
      }
    }
    return trackDescription;
  }

  private static String joinLabels(String first, String second) {
    // Skips an empty side, so ("", "2.50Mbit") gives "2.50Mbit", and two non-empty sides are
    // joined with ", ".
    if (first.length() == 0) {
      return second;
    } else {
      return second.length() == 0 ? first : first + ", " + second;
    }
  }

  private static String formatResolution(w format) {
    // A value of -1 in either field yields an empty string.
    return format.j == -1 ||
        format.k == -1 ? "" : format.j + "x" + format.k;
  }

  private static String formatChannels(w format) {
    // For example p=2 and q=48000 gives "2ch, 48000Hz"; -1 in either field gives "".
    return format.p == -1 ||
        format.q == -1 ? "" :
        format.p + "ch, " + format.q + "Hz";
  }

  private static String formatLanguage(w format) {
    // Both an empty language and "und" produce "", so joinLabels drops them.
    return TextUtils.isEmpty(format.r) ||
        "und".equals(format.r) ? "" : format.r;
  }

  private static String formatBitrate(w format) {
    // Divides by one million; 2500000 gives "2.50Mbit", and Locale.US keeps the decimal point.
    return format.e == -1 ? "" : String.format(
        Locale.US, "%.2fMbit",format.e / 1000000f);
  }

  private static String formatLabel(w format) {
    // Returns the label in parentheses with a leading space, or "" when c is null.
    return format.c == null ? "" : " (" + format.c + ")";
  }

  private boolean shouldShowTrackSelection() {
    // Only more than one text track opens the menu; a single track is toggled directly.
    return exoPlayer.getTrackCount(TEXT_TRACK_TYPE) > 1;
  }

  private void showTrackMenu(View anchorView, boolean isCCOn) {
    PopupMenu popup = new PopupMenu(getContext(), anchorView);
    populateTrackMenu(popup, null, 2, isCCOn);
    popup.show();
  }

  /**
   * Builds nothing without a player or tracks. The "Off" item takes ID 1 (MENU_GROUP_ID) and track
   * i takes ID i+2, which onTrackMenuItemSelected reverses.
   */
  private void populateTrackMenu(PopupMenu popup,
                                 final PopupMenu.OnMenuItemClickListener listener,
                                 final int trackType,
                                 final boolean isCCOn) {
    if (exoPlayer == null) {
      return;
    }

    int trackCount = exoPlayer.getTrackCount(trackType);
    if (trackCount == 0) {
      return;
    }

    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // A supplied listener gets the first chance at the click; showTrackMenu passes null, so
        // the track handler always runs.
        return (listener != null && listener.onMenuItemClick(item))
            || onTrackMenuItemSelected(item, trackType);
      }
    });
    Menu menu = popup.getMenu();
    menu.add(MENU_GROUP_ID, MENU_GROUP_ID, Menu.NONE, R.string.exo_off);
    for (int i = 0; i < trackCount; i++) {
      menu.add(MENU_GROUP_ID, i + 2, Menu.NONE, describeFormat(exoPlayer.getTrackFormat(trackType, i)));
    }
    // Makes the group single-choice and checks the selected track's item when CC is on, or "Off"
    // otherwise.
    menu.setGroupCheckable(MENU_GROUP_ID, true, true);
    menu.findItem(isCCOn ? exoPlayer.getSelectedTrack(trackType) + 2 : MENU_GROUP_ID).setChecked(true);
  }

  private boolean onTrackMenuItemSelected(MenuItem item, int trackType) {
    if (exoPlayer == null || item.getGroupId() != MENU_GROUP_ID) {
      return false;
    }

    // For example item ID 4 gives track 2, and the "Off" item (ID 1) gives -1, which hides
    // subtitles.
    int trackIndex = item.getItemId() - 2;

    // let see if we need to change subtitles visibility
    boolean subtitlesVisible = trackIndex > -1;
    boolean currentlyVisible = subtitleLayout.getVisibility() == View.VISIBLE;

    // The preference, layout and button change only when visibility flips; choosing another track
    // while subtitles are visible just switches the track.
    if (!currentlyVisible && subtitlesVisible) {
      SettingsManager.getInstance().setVideoPlayerCCOn(true);
      subtitleLayout.setVisibility(View.VISIBLE);
      controlHandler.setCCButtonOn(true);
    } else if (currentlyVisible && !subtitlesVisible) {
      SettingsManager.getInstance().setVideoPlayerCCOn(false);
      subtitleLayout.setVisibility(View.GONE);
      controlHandler.setCCButtonOn(false);
    }

    exoPlayer.setSelectedTrack(trackType, trackIndex);

    return true;
  }

  // Cast manager callbacks

  @Override
  public void onCastManagerItemPrepared(boolean buffering) {
    // From this point onVResume and onVPause return early and the position getters read from
    // playerControl.
    isCasting = true;
    if (playerControl != null) {
      playerControl.setCasting(true);
    }
  }

  @Override
  public void onCastManagerItemFinished() {
    // Reuses the ended-state handling (code 5) to mark the local end, fire onCompleted and stop
    // keeping the screen on.
    onStateChanged(false, 5);
    // If the content video is playing
    if (playingContentVideo) {
      playerControl.setPlaying(false);
      playerControl.setCasting(false);
      // Disconnect cast manager completely
      if (!isPlayingContentVideo()) {
        CastManager.getInstance().disconnectDevice(true);
      }
      videoAdRequested = true;
      playerControl.pause();
    }
  }

  @Override
  public void onCastManagerPlayingStatusUpdate(boolean playing) {
    // Keeps the local state in step with the remote device, so a later play() or pause() fires the
    // right callback.
    playbackState = playing ? PlaybackState.PLAYING : PlaybackState.PAUSED;
    playerControl.setPlaying(playing);
  }

  @Override
  protected void stopCasting() {
    // Turns casting off before the player is rebuilt, then restarts content directly if the ad has
    // finished or requests ads again otherwise.
    if (playerControl != null) {
      playerControl.setCasting(false);
    }
    hideProgressView();
    isCasting = false;
    // Recreate the local player
    resetPlayer();
    if (isVideoAdFinished()) {
      videoAdRequested = false;
      startPlayback(params.getStreamType(), params.getVideoUrl());
    } else {
      mAdVideo.requestAndPlayAds();
    }
  }
}
