package com.garrotor.capi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * Represents the channel of a content, search or lookup response: its items and the api status
 */
class Channel {
	private final List<ContentItem> items = new ArrayList<ContentItem>();
	private int apiStatus = 0;

	/**
	 * The parser must sit on the channel START_TAG; on return it is on the channel END_TAG.
	 * Children other than item and apistatus are skipped with everything inside them.
	 */
	public void parse(final XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "channel");
		final int depth = parser.getDepth();
		int el = parser.next();
		while (el != XmlPullParser.END_DOCUMENT
				&& (el != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
			if (el == XmlPullParser.START_TAG) {
				final String tagName = parser.getName();
				if (tagName.equals("item")) {
					final ContentItem item = new ContentItem();
					item.parseFromXml(parser);
					items.add(item);
				} else if (tagName.equals("apistatus")) {
					// A non-numeric `apistatus` throws NumberFormatException.
					apiStatus = Integer.parseInt(parser.nextText().trim());
				} else {
					skip(parser);
				}
			}
			el = parser.next();
		}
	}

	public void readFromNode(final XmlPullParser parser) throws XmlPullParserException, IOException {
		parse(parser);
	}

	private void skip(final XmlPullParser parser) throws XmlPullParserException, IOException {
		final int depth = parser.getDepth();
		int el = parser.next();
		while (el != XmlPullParser.END_DOCUMENT
				&& (el != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
			el = parser.next();
		}
	}

	public List<ContentItem> getItems() {
		return items;
	}

	public int getApiStatus() {
		return apiStatus;
	}
}
