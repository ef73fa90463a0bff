package com.garrotor.capi;

/**
 * Receives the items found by a content lookup.
 */
public interface ContentLookupListener {
	void onContentLookupFinished(ContentLookupResponse response);

	void onContentLookupFailed(VerveError error);
}
