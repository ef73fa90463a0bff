/*
 * Reports session records under the payload name "sessions" and id 10006, leaving session start,
 * end and storage to a SessionTracker.
 */
package com.garrotor.advert.payload;

import android.content.Context;

import com.garrotor.advert.config.ExcludeFilter;

class SessionReporter extends PayloadCollector<ExcludeFilter> {

	private final SessionTracker sessionStore = new SessionTracker();
	
	private boolean sessionEnded = false;

	SessionReporter(Context context, ExcludeFilter excludeFilter) {
		super(context, 0L, excludeFilter);
	}

	@Override
	protected String getPayloadName() {
		return "sessions";
	}

	@Override
	protected DataItem collectRecord() {
		// Until fixedFileName is called, each collection ends the current session and reports it;
		// afterwards it reports the last stored session instead.
		return sessionEnded ? sessionStore.loadLastSession(context) : endAndReturnCurrentSession();
	}

	private SessionSection endAndReturnCurrentSession() {
		sessionStore.endSession(context);

		return sessionStore.getCurrentSession();
	}

	@Override
	protected int getPayloadId() {
		return 10006;
	}

	void fixedFileName() {
		// The flag must be set before the async run so that collectRecord takes the stored-session
		// branch.
		sessionEnded = true;

		super.runCollectionAsync();
	}

	void appendRecord(String type) {
		sessionStore.startSession(context, type);
	}

	/**
	 * Overridden as a no-op, so calls to schedule a next run do nothing for this collector.
	 */
	@Override
	public void scheduleNext(long delay) {
		// nothing to schedule here
	}
}
