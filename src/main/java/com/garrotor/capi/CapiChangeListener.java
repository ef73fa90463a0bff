package com.garrotor.capi;

/**
 * Receives the api status bits reported by tasks and the request dispatcher.
 */
interface CapiChangeListener {
	void notifyCapiStatus(int capiStatus);
}
