package com.evteno.android;

/**
 * The site's configuration of the EvteNoClient and the target of its tick results.
 */
public abstract class EvteNoCallbacks {
	public abstract String getAPIKey();

	public abstract String getZoneID();

	/** Whether the client shows the Cover lightbox when a tick is refused. */
	public abstract boolean shouldPresentLightbox();

	public abstract void willPresentLightbox();

	public abstract void didPresentLightbox();

	/** Called before a tick; false stops it. */
	public abstract boolean tickPreCheck(String contentID);

	public abstract void tickSucceeded(String contentID, String zoneID);

	public abstract void tickFailed(String contentID, String zoneID);

	public abstract void tickError(String contentID, String zoneID, EvteNoException error);
}
