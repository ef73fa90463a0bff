package com.garrotor.capi;

import java.util.List;

/**
 * Receives the supported locales.
 */
public interface LocaleListener {
	void onLocalesRecieved(List<Locale> locales);

	void onLocalesFailed(VerveError error);
}
