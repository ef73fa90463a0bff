package com.garrotor.advert.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * The default {@link VideoPlayer} of {@link AdVideoView}: a VideoView that reports play, pause,
 * resume, error and completion to its callbacks.
 */
public class ContentVideoView extends VideoView implements VideoPlayer {

	private final List<PlayerCallback> callbacks = new ArrayList<PlayerCallback>(1);
	private final MediaController mediaController;
	private boolean started;

	public ContentVideoView(Context context) {
		super(context);
		mediaController = new MediaController(context);
		mediaController.setAnchorView(this);
		super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				started = false;
				for (PlayerCallback callback : new ArrayList<PlayerCallback>(callbacks)) {
					callback.onCompleted();
				}
			}
		});
		super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				started = false;
				for (PlayerCallback callback : new ArrayList<PlayerCallback>(callbacks)) {
					callback.onError();
				}
				return true;
			}
		});
	}

	@Override
	public void play() {
		start();
	}

	@Override
	public void start() {
		super.start();
		for (PlayerCallback callback : new ArrayList<PlayerCallback>(callbacks)) {
			if (started) {
				callback.onResume();
			} else {
				callback.onPlay();
			}
		}
		started = true;
	}

	@Override
	public void pause() {
		super.pause();
		for (PlayerCallback callback : new ArrayList<PlayerCallback>(callbacks)) {
			callback.onPause();
		}
	}

	@Override
	public void stopPlayback() {
		started = false;
		super.stopPlayback();
	}

	@Override
	public void setVideoPath(String path) {
		started = false;
		super.setVideoPath(path);
	}

	@Override
	public void enablePlaybackControls() {
		setMediaController(mediaController);
	}

	@Override
	public void disablePlaybackControls() {
		setMediaController(null);
	}

	@Override
	public void addPlayerCallback(PlayerCallback callback) {
		callbacks.add(callback);
	}

	@Override
	public void removePlayerCallback(PlayerCallback callback) {
		callbacks.remove(callback);
	}
}
