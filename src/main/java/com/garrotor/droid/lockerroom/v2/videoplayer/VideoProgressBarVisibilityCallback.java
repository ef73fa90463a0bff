/*
 * Lets the player view show or hide a loading indicator.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer;

interface VideoProgressBarVisibilityCallback {
	 public void onShowProgress();
	 public void onHideProgress();
}
