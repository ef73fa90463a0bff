/*
 * Callback receiving either a resolved URL or the exception that prevented it.
 */
package com.garrotor.droid.lockerroom.data;

public interface ShortUrlListener {

	public void onResolved(String resolvedURL);
	public void onFailed(Exception e);

}
