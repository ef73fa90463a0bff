/*
 * Retrieves the available locales by posting a small XML description of the application and
 * parsing locale elements from the reply. The first successful call() stores the list in a static
 * field shared by every instance. Later calls copy that list without a network request, while a
 * failed request leaves nothing cached, so the next task tries again. Results go to the
 * LocaleListener, with failures wrapped by VerveError.
 */
package com.garrotor.capi;

import android.text.Html;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class GetLocalesTask extends AbstractVerveTask<List<com.garrotor.capi.Locale>> {
    /**
     * Shared by all instances; callers always get a fresh copy, so changing a returned list leaves
     * the cached one intact.
     */
    private static List<Locale> cachedLocales;
	private final LocaleListener listener;
	private final static String localesUrl = "https://clientreg.example/locales";
	
	public GetLocalesTask(final LocaleListener listener) {
		this.listener = listener;
	}

	@Override
	public List<com.garrotor.capi.Locale> call() throws Exception {
		Log.d(GetLocalesTask.class.getName(), "Getting locales");
        List<Locale> locales;
		if (cachedLocales != null) {
            locales = new ArrayList<Locale>(cachedLocales);
        } else {
            locales = requestLocales(httpClient, getAppInfo());
            cachedLocales = new ArrayList<Locale>(locales);
        }
        return locales;
	}

	/**
	 * Every locale start tag anywhere in the reply becomes one Locale, in document order. The
	 * response is released in the finally block even when parsing fails.
	 */
	List<com.garrotor.capi.Locale> requestLocales(HttpClient client, ApiInfo info) throws IOException, XmlPullParserException {
		List<com.garrotor.capi.Locale> locales;
		HttpResponse response = null;
		Log.d(GetLocalesTask.class.getName(), "Requesting locales from server");

		final HttpPost post = new HttpPost(localesUrl);
		final String request = buildLocaleRequest(info);
		post.setEntity(new StringEntity(request, "UTF-8"));
		Logger.logDebug("Locale request:" + request);

		try {
			response = client.execute(post);
			final XmlPullParser parser = Xml.newPullParser();
			final InputStream is = Logger.debugDump("Locale response:", getStream(response));
			parser.setInput(is, null);
			locales = new ArrayList<com.garrotor.capi.Locale>();

			for (int el = parser.getEventType(); el != XmlPullParser.END_DOCUMENT; el = parser.next()) {
				switch (el) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("locale")) {
						// Html.fromHtml turns entities in the name into plain text. A missing
						// display_order gives 0, and a non-numeric one throws
						// NumberFormatException out of call().
						final String name = Html.fromHtml(parser.getAttributeValue("", "name")).toString();
						final String key = parser.getAttributeValue("", "locale_key");
						final String iconUrl = parser.getAttributeValue("", "icon_url");
						final String displayOrderValue = parser.getAttributeValue("", "display_order");
						final int displayOrder = displayOrderValue != null ? Integer.parseInt(displayOrderValue) : 0;
						locales.add(new com.garrotor.capi.Locale(key, name, displayOrder, iconUrl));
					}
					break;
				}
			}
		} finally {
			VerveUtils.finished(response);
		}
		Log.d(GetLocalesTask.class.getName(), "Retrieved " + locales.size() + " locales");
		return locales;
	}
	
	/**
	 * Builds <localereq version="1.0"><mobileapp id=".." version=".."/></localereq>. No XML
	 * declaration is written because startDocument is not called, and endDocument closes the
	 * still-open localereq tag.
	 */
	private String buildLocaleRequest(ApiInfo info) throws IOException {
		final XmlSerializer serializer = Xml.newSerializer();
		final StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startTag("", "localereq").attribute("", "version", "1.0");
		serializer.startTag("", "mobileapp");
		serializer.attribute("", "id", info.getApplicationId());
		serializer.attribute("", "version", info.getApplicationVersion());
		serializer.endTag("", "mobileapp");
		serializer.endDocument();
		return writer.toString();
	}

	@Override
	public void finishedSuccessfully(final List<com.garrotor.capi.Locale> result) {
		listener.onLocalesRecieved(result);
	}

	@Override
	public void failed(final Exception e) {
		listener.onLocalesFailed(VerveError.createFromException(e));
	}
}
