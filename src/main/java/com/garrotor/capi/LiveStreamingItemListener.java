package com.garrotor.capi;

/**
 * Receives the live streaming item of a locale.
 */
public interface LiveStreamingItemListener {
	void onLiveStreamingItemRecieved(LiveStreamingItem item);

	void onLiveStreamingItemFailed(Exception e);
}
