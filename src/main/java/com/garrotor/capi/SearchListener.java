package com.garrotor.capi;

/**
 * Receives search results.
 */
public interface SearchListener {
	void onSearchFinished(SearchResponse response);

	void onSearchFailed(VerveError error);
}
