package com.garrotor.capi;

/**
 * Receives the result of a content listing request.
 */
public interface ContentListener {
	void onContentRecieved(ContentResponse response);

	void onContentFailed(VerveError error);
}
