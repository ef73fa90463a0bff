/*
 * Hands the network name and location to the content model's updatePageViewSession; the listener
 * callbacks do nothing.
 */
package com.garrotor.capi;

import android.location.Location;
import android.net.NetworkInfo;

public class UpdatePageSessionTask extends AbstractVerveTask<Void> {
	private String networkName;
	private final Location location;

	public UpdatePageSessionTask(final NetworkInfo networkInfo, final Location location) {
		this.location = location;
		// With no NetworkInfo the name stays null and is passed on as null.
		networkName = networkInfo == null ? null : PageViewSession.getNetworkName(networkInfo);
	}

	@Override
	public void finishedSuccessfully(Void result) {

	}

	@Override
	public void failed(Exception e) {

	}

	@Override
	public Void call() throws Exception {
		getContentModel().updatePageViewSession(networkName, location);
		return null;
	}
}
