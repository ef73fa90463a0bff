/*
 * Keeps string name/value pairs in a hash map and answers lookups with a caller-supplied default.
 * Entries come from an XML stream. The parser is moved to a userprefs element, and each nested
 * userpref element adds its name attribute and text until the closing userprefs tag.
 */
package com.garrotor.capi;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * User preferences held as name/value pairs.
 * 
 */
public class UserPreferences extends AbstractValueSource {
	private Map<String, String> values = new HashMap<String, String>();

	public UserPreferences() {
	}

	public void setValue(String name, String value) {
		// A null value deletes the entry, so the map never holds nulls and a null lookup in
		// getValue always means missing.
		if (value == null) {
			values.remove(name);
		} else {
			values.put(name, value);
		}
	}

	@Override
	public String getValue(String name, String defaultValue) {
		String result = values.get(name);
		if (result != null) {
			return result;
		}
		return defaultValue;
	}

	void loadFromStream(InputStream in) throws XmlPullParserException,
			IOException {
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(in, null);
		VerveUtils.skipToTag(xpp, "userprefs");
		parseEntries(xpp);
	}

	// ========== internals ===========
	void parseEntries(XmlPullParser xpp)
			throws XmlPullParserException, IOException {
		// The parser must sit on the userprefs start tag; any other element inside it is passed
		// over.
		xpp.require(XmlPullParser.START_TAG, null, "userprefs");
		for (;;) {
			int eventType = xpp.next();
			if (eventType == XmlPullParser.END_TAG
					&& "userprefs".equals(xpp.getName())) {
				break;
			} else if (eventType == XmlPullParser.START_TAG
					&& "userpref".equals(xpp.getName())) {
				setValue(xpp.getAttributeValue(null, "name"), xpp.nextText());
			}
		}
	}

	public Map<String, String> entries() {
		return values;
	}
}
