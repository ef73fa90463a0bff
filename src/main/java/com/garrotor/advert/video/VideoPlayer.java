package com.garrotor.advert.video;

/**
 * A content video player that {@link AdVideoView} also plays its pre-roll ads on.
 */
public interface VideoPlayer {

	/**
	 * Told of the player's playback events.
	 */
	interface PlayerCallback {
		void onPlay();

		void onPause();

		void onResume();

		void onError();

		void onCompleted();
	}

	void play();

	void pause();

	void stopPlayback();

	void setVideoPath(String path);

	void seekTo(int positionMs);

	int getDuration();

	int getCurrentPosition();

	void enablePlaybackControls();

	void disablePlaybackControls();

	void addPlayerCallback(PlayerCallback callback);

	void removePlayerCallback(PlayerCallback callback);
}
