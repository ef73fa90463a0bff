package com.garrotor.capi;

import java.util.List;

/**
 * Receives the saved media and the paths of full images.
 */
public interface MediaListener {
	void onMediaRecieved(List<MediaItem> mediaItems);

	void onMediaFailed(VerveError error);

	void onFullImagePathRecieved(String path);

	void onFullImagePathFailed(Exception e);
}
