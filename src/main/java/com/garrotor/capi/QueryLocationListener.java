package com.garrotor.capi;

/**
 * Receives the place found for a location or postal code.
 */
public interface QueryLocationListener {
	void onLocationRecieved(QueryLocationResponse response);

	void onLocationFailed(VerveError error);
}
