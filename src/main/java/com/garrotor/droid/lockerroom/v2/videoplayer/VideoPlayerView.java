/*
 * Wraps the platform VideoView so one object can drive either local playback or a cast session,
 * and reports play, pause, resume, completion and error to every registered ad player callback.
 * Each transport call and each duration, position and playing query goes to the superclass while
 * castPlayerControl is null, and to the cast control otherwise. A small PlaybackState machine
 * decides whether a start counts as a first play or a resume. The restartPending flag set on
 * completion makes the next start or explicit seek rewind first. setVideoPath picks control
 * layouts and pageview actions by comparing the path with the content video path, so
 * setContentVideoPath and setIsDetailsActivity should be called before it.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.garrotor.advert.video.VideoPlayer;
import com.garrotor.droid.lockerroom.managers.PageviewHandler;
import com.garrotor.droid.lockerroom.v2.videoplayer.cast.CastPlayerControl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class VideoPlayerView extends VideoView implements MediaPlayer.OnCompletionListener, VideoPlayer,
		VideoPlayerControlHandler.PlayerControlHandlerInterface {

	/**
	 * Non-null only while casting; its presence is what routes every transport call away from the
	 * local MediaPlayer.
	 */
	private CastPlayerControl castPlayerControl;

	/**
	 * Notified in registration order; a callback added twice is notified twice, and the initial
	 * capacity of one only sizes the list.
	 */
	private final List<VideoPlayer.PlayerCallback> callbacks = new ArrayList<VideoPlayer.PlayerCallback>(1);

	/**
	 * Held weakly so the view does not keep these listeners alive; each getter returns null once
	 * the referent is collected.
	 */
	private WeakReference<ReportVideoCallback> reportVideoCallback;
	private WeakReference<VideoReadyCallback> videoReadyCallback;
	private WeakReference<VideoPlayerControlHandler> playerControlHandler;

	/**
	 * Outside listener stored by the overridden setOnCompletionListener, while the superclass slot
	 * keeps pointing at this view so onCompletion here runs first.
	 */
	private MediaPlayer.OnCompletionListener completionListener;
	private VideoPlayerViewListener stateListener;
	private VideoPlayerViewSeekListener seekListener;

	/**
	 * Tracks the last transport command rather than the real player state; starts at STOPPED and
	 * decides which callback start sends.
	 */
	private PlaybackState playbackState;

	private boolean isPlayingContentVideo;
	private boolean isDetailsActivity;
	/**
	 * Compared with each path given to setVideoPath to tell the main video from a preroll ad.
	 */
	private String contentVideoPath;

	private WeakReference<VideoProgressBarVisibilityCallback> progressBarCallback;

	private String currentVideoUrl;

	/**
	 * Set on completion so the next start rewinds to zero; any seek clears it.
	 */
	private boolean restartPending;

	interface VideoPlayerViewListener {
		void onStart(boolean triggeredByUser);
		void onPause();
	}

	interface VideoPlayerViewSeekListener {
		void onSeek(int oldPosition, int newPosition, boolean implicitCall);
	}

	interface VideoReadyCallback {
		void onVideoReadyCallback();
	}

	private enum PlaybackState {
		STOPPED, PAUSED, PLAYING;
	}

	public VideoPlayerView(Context context) {
		super(context);

		initialize();
	}

	public VideoPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize();
	}

	public VideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialize();
	}

	private void initialize() {
		playbackState = PlaybackState.STOPPED;
		// Registers on the superclass directly, because the override below only stores the
		// listener and would not hook this view in.
		super.setOnCompletionListener(this);
	}

	public void setStateListener(VideoPlayerViewListener stateListener) {
		this.stateListener = stateListener;
	}

	public void setSeekListener(VideoPlayerViewSeekListener seekListener) {
		this.seekListener = seekListener;
	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		this.completionListener = listener;
	}

	@Override
	public void start() {
		// Starts as user-triggered, then tells the ready callback; start(boolean) on its own skips
		// the ready notification.
		start(true);
		VideoReadyCallback videoReadyCallback = getVideoReadyCallback();
		if (videoReadyCallback != null) {
			videoReadyCallback.onVideoReadyCallback();
		}
	}

	public void start(boolean triggeredByUser) {
		// The rewind is passed as implicit, so seekTo does not restart playback itself and the
		// seek listener sees implicitCall true.
		if (restartPending) {
			// playback has completed, rewind before starting again
			seekTo(0, true);
			restartPending = false;
		}

		if (castPlayerControl == null) {
			super.start();
		} else {
			castPlayerControl.start();
		}

		if (stateListener != null) {
			stateListener.onStart(triggeredByUser);
		}

		// Only the transition matters: PAUSED to PLAYING is a resume, STOPPED to PLAYING a first
		// play, and PLAYING to PLAYING sends nothing, so repeated starts do not repeat ad
		// callbacks.
		PlaybackState oldState = this.playbackState;
		this.playbackState = PlaybackState.PLAYING;

		switch (oldState) {
			case PAUSED:
				videoAdPlayerCallbackOnResume();
				break;
			case STOPPED:
				videoAdPlayerCallbackOnPlay();
				break;
		}
	}

	@Override
	public void play() {
		start();
	}

	@Override
	public void pause() {
		if (castPlayerControl == null) {
			super.pause();
		} else {
			castPlayerControl.pause();
		}

		if (stateListener != null) {
			stateListener.onPause();
		}
		// Sent on every call, even when already paused.
		playbackState = PlaybackState.PAUSED;
		videoAdPlayerCallbackOnPause();
	}

	public void seekTo(int ms, boolean implicitCall) {
		// Both values are read before the flag is cleared and the seek is issued, so the final
		// check sees the state from before the seek.
		boolean isPlaying = isPlaying();
		boolean isRestartPending = restartPending;
		restartPending = false;

		if (seekListener != null) {
			// The position before the seek is passed as oldPosition.
			seekListener.onSeek(getCurrentPosition(), ms, implicitCall);
		}

		if (castPlayerControl == null) {
			super.seekTo(ms);
		} else {
			castPlayerControl.seekTo(ms);
		}

		// An explicit seek after the video finished, while not playing, starts playback again;
		// e.g. after completion, seekTo(5000) seeks, then start() sends onPlay if the state is
		// STOPPED, without rewinding since the flag is already cleared.
		if (isRestartPending && !implicitCall && !isPlaying) {
			start();
		}
	}

	@Override
	public void seekTo(int ms) {
		seekTo(ms, false);
	}

	@Override
	public void setCasting(boolean isCasting) {
		// Entering cast mode stops local playback and creates the cast control once; a repeated
		// true call does nothing.
		if (isCasting && castPlayerControl == null) {
			stopPlayback();
			castPlayerControl = new CastPlayerControl();
		}

		if (!isCasting && castPlayerControl != null) {
			// The cast position is read before the control is dropped, so the following seekTo
			// reaches the local player at that same position.
			int savedPostion = castPlayerControl.getCurrentPosition();
			castPlayerControl = null;
			seekTo(savedPostion);
		}
	}

	@Override
	public void disablePlaybackControls() {
		// On the details screen the control handler is not enabled or disabled from here.
		if (!isDetailsActivity) {
			VideoPlayerControlHandler controlHandler = getPlayerControlHandler();
			if (controlHandler != null) {
				controlHandler.setEnabled(false);
			}
		}
	}

	@Override
	public void enablePlaybackControls() {
		if (!isDetailsActivity) {
			VideoPlayerControlHandler controlHandler = getPlayerControlHandler();
			if (controlHandler != null) {
				controlHandler.setEnabled(true);
			}
		}
	}

	@Override
	public void addPlayerCallback(VideoPlayer.PlayerCallback playerCallback) {
		callbacks.add(playerCallback);
	}

	@Override
	public void removePlayerCallback(VideoPlayer.PlayerCallback playerCallback) {
		callbacks.remove(playerCallback);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Set before the listener check, so the rewind on next start happens even with no
		// completion listener.
		restartPending = true;

		// State and ad completion callbacks change only when an outside completion listener is
		// set; otherwise playbackState keeps its previous value.
		if (completionListener != null) {
			completionListener.onCompletion(mp);
			playbackState = PlaybackState.STOPPED;
			videoAdPlayerCallbackOnCompleted();
		}
	}

	/**
	 * Marks the end without waiting for the media player and sends onCompleted to each callback;
	 * restartPending is left unchanged.
	 */
	public void setEnded() {
		playbackState = PlaybackState.STOPPED;
		videoAdPlayerCallbackOnCompleted();
	}

	/**
	 * Each notifier iterates the list directly, so callbacks must not add or remove callbacks
	 * while being notified.
	 */
	public void videoAdPlayerCallbackOnPlay() {
		for (VideoPlayer.PlayerCallback playerCallBack : callbacks) {
			playerCallBack.onPlay();
		}
	}

	public void videoAdPlayerCallbackOnPause() {
		for (VideoPlayer.PlayerCallback playerCallBack : callbacks) {
			playerCallBack.onPause();
		}
	}

	public void videoAdPlayerCallbackOnResume() {
		for (VideoPlayer.PlayerCallback playerCallBack : callbacks) {
			playerCallBack.onResume();
		}
	}

	public void videoAdPlayerCallbackOnCompleted() {
		for (VideoPlayer.PlayerCallback playerCallBack : callbacks) {
			playerCallBack.onCompleted();
		}
	}

	public void videoAdPlayerCallbackOnError() {
		for (VideoPlayer.PlayerCallback playbackCallBack : callbacks) {
			playbackCallBack.onError();
		}
	}

	public void setReportVideoCallback(ReportVideoCallback reportVideoCallback) {
		this.reportVideoCallback = new WeakReference<ReportVideoCallback>(reportVideoCallback);
	}

	public void setVideoReadyCallback(VideoReadyCallback videoReadyCallback){
		this.videoReadyCallback = new WeakReference<VideoReadyCallback>(videoReadyCallback);
	}

	/**
	 * Returns null both when no callback was set and when the referent has been collected.
	 */
	private VideoReadyCallback getVideoReadyCallback(){
		return this.videoReadyCallback != null && this.videoReadyCallback.get() != null ? this.videoReadyCallback.get() : null;
	}

	private VideoPlayerControlHandler getPlayerControlHandler() {
		return playerControlHandler != null && playerControlHandler.get() !=null ? playerControlHandler.get() : null;
	}

	public void setVideoPlayerControlHandler(VideoPlayerControlHandler controlHandler){
		this.playerControlHandler = new WeakReference<VideoPlayerControlHandler>(controlHandler);
	}

	@Override
	public void setVideoPath(String path) {
		// Stored first so getCurrentVideoUrl reflects the last requested path.
		currentVideoUrl = path;
		VideoPlayerControlHandler controlHandler = getPlayerControlHandler();
		// Outside the details screen the controls are disabled and given the mixed-media layout
		// before the per-path choice below.
		if (controlHandler != null && !isDetailsActivity) {
			controlHandler.setEnabled(false);
			controlHandler.showControls(VideoPlayerControlHandler.ControlsType.TYPE_MIXED_MEDIA);
		}
		VideoProgressBarVisibilityCallback progressBarCallback = getProgressBarCallback();
		if (progressBarCallback != null) {
			progressBarCallback.onShowProgress();
		}
		//if we are playing content video we send different actions to the pageview handler
		if (path.equals(contentVideoPath)) {
			if (reportVideoCallback != null && reportVideoCallback.get() != null) {
				reportVideoCallback.get().onVideoPlay(PageviewHandler.VideoAction.VIDEO_START);
			}
			// Set only on this branch; the ad branch leaves it alone, so setIsPlayingContentVideo
			// is the only way to clear it.
			isPlayingContentVideo = true;
			// Runs only on the details screen, so the conditional always picks TYPE_INLINED;
			// elsewhere the mixed-media layout set above stays.
			if (controlHandler != null && isDetailsActivity) {
				controlHandler.showControls(isDetailsActivity ? VideoPlayerControlHandler.ControlsType.TYPE_INLINED
						: VideoPlayerControlHandler.ControlsType.TYPE_MIXED_MEDIA);
			}
		} else {
			if (reportVideoCallback != null && reportVideoCallback.get() != null) {
				reportVideoCallback.get().onVideoPlay(PageviewHandler.VideoAction.PREROLL_AD_START);
			}

			if (controlHandler != null) {
				// Ads get the inlined ad layout on the details screen and the full ad layout
				// otherwise.
				controlHandler.showControls(isDetailsActivity ? VideoPlayerControlHandler.ControlsType.TYPE_AD_PLAYING_INLINED
						: VideoPlayerControlHandler.ControlsType.TYPE_AD_PLAYING);
			}
		}
		// The chosen controls are hidden before loading, and the source is handed to the
		// superclass last.
		if (controlHandler != null) {
			controlHandler.hide();
		}

		super.setVideoPath(path);
	}

	public void setIsDetailsActivity(boolean isDetailsActivity){
		this.isDetailsActivity = isDetailsActivity;
	}

	public void setContentVideoPath(String contentVideoPath){
		this.contentVideoPath = contentVideoPath;
	}

	public boolean isPlayingContentVideo(){
		return isPlayingContentVideo;
	}

	public void setIsPlayingContentVideo(boolean value){
		isPlayingContentVideo = value;
	}

	public void setProgressBarCallback(VideoProgressBarVisibilityCallback videoProgressBarCallback){
		this.progressBarCallback = new WeakReference<VideoProgressBarVisibilityCallback>(videoProgressBarCallback);
	}

	public VideoProgressBarVisibilityCallback getProgressBarCallback(){
		return progressBarCallback != null && progressBarCallback.get() != null ? progressBarCallback.get() : null;
	}

	@Override
	public int getDuration() {
		// While casting, duration, position and playing state all come from the cast control.
		return castPlayerControl == null ? super.getDuration() : castPlayerControl.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return castPlayerControl == null ? super.getCurrentPosition() : castPlayerControl.getCurrentPosition();
	}

	@Override
	public boolean isPlaying() {
		return castPlayerControl == null ? super.isPlaying() : castPlayerControl.isPlaying();
	}

	public void setPlaying(boolean isPlaying) {
		// In local mode the call does nothing; only the cast control takes an outside playing
		// flag.
		if (castPlayerControl != null){
			castPlayerControl.setPlaying(isPlaying);
		}
	}


	/**
	 * Last path given to setVideoPath, or null if none.
	 */
	public String getCurrentVideoUrl() {
		return currentVideoUrl;
	}
}
