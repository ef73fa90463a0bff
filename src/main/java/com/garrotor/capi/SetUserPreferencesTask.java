/*
 * Sends the user's preferences to the registration server as an XML userprefsreq, authenticated by
 * the api id and token from the registration info. The preferences parsed from the reply are
 * stored in the content model and returned instead of the object that was sent. The listener
 * callbacks do nothing.
 */
package com.garrotor.capi;

import android.util.Xml;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlSerializer;

/**
 * Task that posts user preferences to the server
 */
class SetUserPreferencesTask extends AbstractVerveTask<UserPreferences> {
	private final RegistrationInfo registrationInfo;
	private final UserPreferences userPreferences;

	public SetUserPreferencesTask(final RegistrationInfo registrationInfo, final UserPreferences userPreferences) {
		this.registrationInfo = registrationInfo;
		this.userPreferences = userPreferences;
	}

	@Override
	public void finishedSuccessfully(UserPreferences result) {

	}

	@Override
	public void failed(Exception e) {

	}

	@Override
	public UserPreferences call() throws Exception {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		String namespace = "http://schemas.example/xsd/client/registration";
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag(namespace, "userprefsreq");
		serializer.attribute(null,"version", "1.0");
		serializer.startTag(null, "apiauth");
		serializer.attribute(null, "id", registrationInfo.getApiId());
		serializer.attribute(null,"token", registrationInfo.getAuthToken());
		serializer.endTag(null, "apiauth");
		serializer.startTag(null, "userprefs");
		Map<String, String> stringStringMap = userPreferences.entries();
		// Each entry becomes one userpref element with the key as its name attribute and the value
		// in a CDATA section. Example: the entry lang=en gives a userpref named lang whose CDATA
		// is en.
		for (Map.Entry<String, String> entry : stringStringMap.entrySet()) {
			serializer.startTag(null, "userpref");
			serializer.attribute(null, "name", entry.getKey());
			serializer.cdsect(entry.getValue());
			serializer.endTag(null, "userpref");
		}
		serializer.endTag(null, "userprefs");
		serializer.endTag(namespace, "userprefsreq");
		serializer.endDocument();

		// Posted with httpClient directly, so unlike dispatcher requests this URL carries no
		// signature.
		HttpPost post = new HttpPost("https://clientreg.example/userprefs");
		StringEntity entity = new StringEntity(writer.toString(), "UTF-8");
		post.setEntity(entity);
		Logger.logDebug("We are sending:" + writer.toString());
		HttpResponse res = null;
		// From here on the local name hides the field; the field was only needed for the request
		// body.
		UserPreferences userPreferences = null;
		try {
			res = httpClient.execute(post);
			InputStream stream = getStream(res);
			stream = Logger.debugDump("Preferences:", stream);
			userPreferences = new UserPreferences();
			userPreferences.loadFromStream(stream);
			// The content model is updated only if loadFromStream returns without throwing; the
			// response is released either way.
			getContentModel().setPreferences(userPreferences);
		} finally {
			VerveUtils.finished(res);
		}
		return userPreferences;
	}

}
