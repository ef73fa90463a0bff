package com.garrotor.capi;

/**
 * Out-of-band notifications carried by the api status of server responses.
 */
public interface CapiStatusListener {
	void updateAvailable();

	void hiearachyUpdated();

	void reregistrationRequired();
}
