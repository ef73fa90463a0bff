package com.garrotor.droid.lockerroom.common;

/**
 * Generic image loaded listener.
 */
public interface LoadListener {
	
	/**
	 * Called after an image finishes loading. No details about the image are passed.
	 */
	void onImageLoaded();
}
