/*
 * Callback pair that reports an image load's result or its error, keyed by URL.
 */
package com.garrotor.droid.lockerroom.data;

import android.graphics.drawable.Drawable;

public interface ImageLoadListener {

	void onImageLoaded(String url, Drawable drawable);
	void onImageLoadFailed(String url, Throwable error);

}
