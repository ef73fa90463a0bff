package com.garrotor.capi;

/**
 * Receives the root display block of the hierarchy.
 */
public interface HierarchyListener {
	void onHierarchyRecieved(DisplayBlock root);

	void onHierarchyFailed(VerveError error);
}
