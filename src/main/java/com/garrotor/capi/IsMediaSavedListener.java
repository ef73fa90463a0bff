package com.garrotor.capi;

/**
 * Tells whether a media item is saved.
 */
public interface IsMediaSavedListener {
	void isMediaSaved(boolean saved);
}
