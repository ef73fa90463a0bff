package com.garrotor.capi;

/**
 * A request carrying its own timeout.
 */
interface VerveRequest {
	int getTimeout();
}
