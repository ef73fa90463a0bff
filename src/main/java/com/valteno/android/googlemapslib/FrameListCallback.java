package com.valteno.android.googlemapslib;

/**
 * Interface for any listener to requests for getting a list of frames/timestamps.
 *
 */
interface FrameListCallback {

	/**
	 * Called after fetch frame list is complete.
	 */
	void onFrameListLoaded(LayerTimeMap layerTimes);

	/**
	 * Called if fetch frame list failed.
	 */
	void onFrameListFailed(String error);

}
