/*
 * Decides whether the app must register with the server and, if so, posts an XML registration
 * request and parses the reply into a RegistrationInfo. call() runs first. It compares the stored
 * device id, app id, app version, locale and a forced flag in SharedPreferences against current
 * values, and when nothing changed it returns the stored info. finishedSuccessfully() then either
 * asks the API for locales, when no locale is known, or loads the content hierarchy. Only when
 * that hierarchy arrives is the registration info written to preferences and the listener told
 * that registration finished.
 */
package com.garrotor.capi;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlSerializer;

class RegistrationTask extends AbstractVerveTask<RegistrationInfo> implements RegistrationInfoListener {
	/**
	 * Preference key of the forced-reregistration flag; setRegistrationNeeded writes it and
	 * needsRegistration reads it with a default of false.
	 */
	public static final String NEEDS_REGISTRATION = "registrationNeeded";
	private RegistrationInfo registrationInfo;
	/**
	 * Set by call() when neither the constructor nor the API supplies a locale, and read by
	 * finishedSuccessfully() to fetch the locale list instead of the hierarchy.
	 */
	private AtomicBoolean localeRequired = new AtomicBoolean(false);
	/**
	 * Locale requested by the caller; null means keep whatever locale the API already has.
	 */
	private final Locale locale;
	private RegistrationListener listener;
	/**
	 * Filled by call() before doRequest, because createRegistration writes it as the uniqueid
	 * attribute.
	 */
	private String deviceId;
	private static final String REGISTRATION_URL = "https://clientreg.example/register";

	public RegistrationTask(final Locale locale, final RegistrationListener listener) {
		this.locale = locale;
		this.listener = listener;
		deviceId = null;
	}

	static void setRegistrationNeeded(final SharedPreferences preferences, final boolean registrationNeeded) {
		SharedPreferences.Editor edit = preferences.edit();
		// Clearing removes the key instead of storing false; needsRegistration reads it with
		// default false, so both give the same answer.
		if (!registrationNeeded) {
			edit.remove(NEEDS_REGISTRATION);
		} else {
			edit.putBoolean(NEEDS_REGISTRATION, true);
		}
		edit.commit();
	}

	static void clearLocalePreferences(final SharedPreferences preferences) {
		SharedPreferences.Editor sharedPreferences = preferences.edit();
		sharedPreferences.remove("locale-key");
		sharedPreferences.remove("locale-name");
		sharedPreferences.remove("locale-iconUrl");
		sharedPreferences.remove("locale-displayOrder");
		sharedPreferences.commit();
	}

	/**
	 * Checks causes in a fixed order and stops at the first match: no current locale, a requested
	 * locale different from the current one, a changed application id, the forced flag, then a
	 * changed or missing stored version. Only the application id branch has a side effect, which
	 * is clearing the stored locale keys. Example: a stored version "1.2" against a current "1.3"
	 * returns true, and a stored "" also returns true.
	 */
	private boolean needsRegistration() {
		boolean forceReregister = false;
		Locale currentLocale = getApi().getLocale();
		if (currentLocale == null) {
			Logger.logDebug("Not yet registered");
			forceReregister = true;
		} else if (locale != null && !currentLocale.equals(locale)) {
			Logger.logDebug("Changing locale from " + currentLocale + " to " + locale);
			forceReregister = true;
		} else {
			SharedPreferences preferences = getPreferences();
			// The "none" default makes a first run count as an application id change.
			String lastApiId = preferences.getString("id", "none");
			if (!lastApiId.equals(appInfo.getApplicationId())) {
				clearLocalePreferences(getPreferences());
				Logger.logDebug("Application id ");
				forceReregister = true;
			} else if (preferences.getBoolean(NEEDS_REGISTRATION, false)) {
				Logger.logDebug("Forced reregistration");
				forceReregister = true;
			} else {
				String lastVersion = preferences.getString("version", "");
				boolean versionChanged = !lastVersion.equals(getAppInfo().getApplicationVersion());
				forceReregister = lastVersion.length() == 0 || versionChanged;
				if (lastVersion.length() == 0 || versionChanged) {
					Logger.logDebug("Active version changed");
				}
			}
		}
		return forceReregister;
	}

	@Override
	public void setupRegistrationInfo(RegistrationInfo registrationInfo) {

	}

	@Override
	public RegistrationInfo call() throws Exception {
		DeviceIdUtils impl = new DeviceIdUtils();
		String lastUid = getPreferences().getString("uid", "");
		deviceId = impl.loadOrCreateDeviceId(context, getPreferences());
		// With no stored uid the default "" differs from any non-empty device id, so a first run
		// counts as a uid change.
		boolean uidChanged = !lastUid.equals(deviceId);
		RegistrationInfo info = null;
		info = RegistrationInfo.load(getPreferences());
		// Because of short-circuit evaluation, needsRegistration, and its possible clearing of
		// locale keys, runs only when stored info exists.
		if (info == null || needsRegistration() || uidChanged) {
			Locale locToRegister = null;
			if (locale == null) {
				locToRegister = getApi().getLocale();
			} else {
				locToRegister = locale;
			}
			// Returning null here is not a failure; finishedSuccessfully sees localeRequired and
			// asks the listener for a locale.
			if (locToRegister == null) {
				// no locale known yet, the user has to pick one
				localeRequired.set(true);
				info = null;

			} else {
				// The previous info is passed so createRegistration can include its api id and
				// token. The locale, device id, version and application id are stored only after
				// the request returns without throwing, so a failed request keeps the old values
				// for the next comparison.
				info = doRequest(getAppInfo(), locToRegister, info);
				locToRegister.saveToPreferences(getPreferences());
				SharedPreferences.Editor editor = getPreferences().edit();
				editor.putString("uid", deviceId);
				editor.putString("version", appInfo.getApplicationVersion());
				editor.putString("id", appInfo.getApplicationId());
				editor.commit();
			}
		} else {
			// Even when no request is sent, the stored info receives the content model's current
			// preferences.
			info.setPreferences(getContentModel().getPreferences());
			Logger.logDebug("No registration required");
		}
		return info;
	}

	/**
	 * Sends through httpClient directly rather than the request dispatcher, so the URL carries no
	 * signature. Stored registration fields are cleared as soon as a response arrives and before
	 * it is parsed; only HierarchyHandler writes them back. On success the forced flag is reset
	 * and the parsed preferences go to the content model. The finally block releases the response
	 * whether or not parsing throws.
	 */
	protected RegistrationInfo doRequest(final ApiInfo appInfo, Locale locToRegister,
									   final RegistrationInfo existingInfo) throws IOException,	VerveRegistrationError {
		HttpPost post = new HttpPost(REGISTRATION_URL);
		String req = createRegistration(appInfo, locToRegister, existingInfo);
		Logger.logDebug("Registering with server:" + req);
		StringEntity entity = new StringEntity(req, "UTF-8");
		post.setEntity(entity);
		post.setHeader("Content-Type", "application/xml");
		HttpResponse res = null;
		try {
			res = httpClient.execute(post);
			Logger.logDebug("Got registration response");
			RegistrationInfo.clearPreferences(getPreferences());

			RegistrationInfo registrationInfo = new RegistrationInfo();
			InputStream stream = Logger.debugDump("Registration response:", getStream(res));
			registrationInfo.parseXml(stream);
			setRegistrationNeeded(getPreferences(), false);
			getContentModel().setPreferences(registrationInfo.getPreferences());
			return registrationInfo;
		} finally {
			VerveUtils.finished(res);
		}
	}

	/**
	 * Builds a registerreq document with mobileapp, mobiledevice and mobilelocale elements. The
	 * apiauth element is added only when the previous info has a valid api id and token. deviceId
	 * must already have been set by call().
	 */
	public String createRegistration(ApiInfo appInfo, Locale locToRegister,
									 RegistrationInfo info) throws IOException {
		StringWriter out = new StringWriter();
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput(out);
		xml.startTag("", "registerreq");
		xml.attribute("", "version", "1.0");
		xml.startTag("", "mobileapp");
		xml.attribute("", "id", appInfo.getApplicationId());
		xml.attribute("", "name", appInfo.getApplicationName());
		xml.attribute("", "version", appInfo.getApplicationVersion());
		xml.endTag("", "mobileapp");
		xml.startTag("", "mobiledevice");
		xml.attribute("", "uniqueid", deviceId);
		xml.attribute("", "vendor", Build.MANUFACTURER);
		xml.attribute("", "model", Build.MODEL);
		xml.attribute("", "firmware", Build.VERSION.RELEASE);
		xml.endTag("", "mobiledevice");
		xml.startTag("", "mobilelocale");
		xml.attribute("", "locale", locToRegister.getKey());
		xml.endTag("", "mobilelocale");
		if (info != null && VerveUtils.isValid(info.getApiId()) && VerveUtils.isValid(info.getAuthToken())) {
			Logger.logDebug("Re-registration of for " + info.getApiId());
			xml.startTag("", "apiauth");
			xml.attribute("", "id", info.getApiId());
			xml.attribute("", "token", info.getAuthToken());
			xml.endTag("", "apiauth");
		}
		xml.endDocument();
		return out.toString();
	}

	@Override
	public void failed(Exception e) {
		Logger.logDebug("Registration failed.", e);
		listener.onRegistrationFailed(VerveError.createFromException(e));
	}

	@Override
	public void finishedSuccessfully(RegistrationInfo result) {
		// localeRequired is what tells the two outcomes of call() apart, since result is null when
		// a locale is needed.
		if (localeRequired.get()) {
			api.getLocales(new LocaleHandler());
		} else {
			setupRegistrationInfo(result);
			assert(result != null);
			registrationInfo = result;
			// The result is kept in registrationInfo so that HierarchyHandler can save it once the
			// hierarchy arrives.
			getApi().getContetHierarchy(new HierarchyHandler());
		}
	}

	private class HierarchyHandler implements HierarchyListener {
		@Override
		public void onHierarchyRecieved(DisplayBlock root) {
			registrationInfo.savePreferences(getPreferences());
			listener.onRegistrationFinished();
		}

		@Override
		public void onHierarchyFailed(VerveError e) {
			listener.onRegistrationFailed(e);
			// On this path the registration info is never saved, and the stored locale keys are
			// removed as well.
			clearLocalePreferences(getPreferences());
		}
	}

	private class LocaleHandler implements LocaleListener {
		@Override
		public void onLocalesRecieved(List<Locale> locales) {
			// Registration does not finish on this path; the listener receives the locale list
			// instead of onRegistrationFinished.
			listener.onRegistrationLocaleNeeded(locales);
		}

		@Override
		public void onLocalesFailed(VerveError e) {
			listener.onRegistrationFailed(e);
		}
	}
}
