package com.garrotor.capi;

import android.content.SharedPreferences;

/**
 * Task that discards the saved registration, so the next registration calls the server.
 */
class ResetTask extends AbstractVerveTask<Void> {

	@Override
	public Void call() throws Exception {
		final SharedPreferences preferences = getPreferences();
		RegistrationInfo.clearPreferences(preferences);
		RegistrationTask.setRegistrationNeeded(preferences, true);
		return null;
	}

	@Override
	public void finishedSuccessfully(Void result) {

	}

	@Override
	public void failed(Exception e) {
		Logger.logWarning("Failed to reset the registration", e);
	}
}
