/*
 * Parses hierarchy XML into header fields and a list of top-level DisplayBlock trees. parseFromXml
 * walks start tags and hands each to parseElement. A hierarchy tag sets type, name and id from its
 * attributes, while title and apistatus take their text. Each outline is parsed by
 * DisplayBlock.parseOutline, which is given this Hierarchy, and is then appended. getRoot treats
 * the first outline as the root of the tree.
 */
package com.garrotor.capi;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * Represents data retrieved from content hierarchy call
 * In practice, consists of a DisplayBlock tree
 */
public class Hierarchy {
	private List<DisplayBlock> outlines;
	private String title;
	private String type;
	private String name;
	private String id;

	/**
	 * Stays 0 unless an apistatus element was parsed; parseInt throws NumberFormatException on
	 * non-numeric text.
	 */
	private int apiStatus = 0;
    private LiveStreamingItem liveStreamingItem;

    public void parseFromXml(final InputStream content) throws IOException, XmlPullParserException {
		final XmlPullParser parser = Xml.newPullParser();
		parser.setInput(content, null);
		int el = parser.next();
		while (el != XmlPullParser.END_DOCUMENT) {
			switch (el) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("outline")) {
					// parseOutline has already stepped past the outline's end tag.
					parseElement(parser);
					// Reading the current event instead of calling next() keeps a start tag right
					// after the outline from being skipped.
					el = parser.getEventType();
					continue;
				}
				parseElement(parser);
				break;
			}
			el = parser.next();
		}
	}

	private void parseElement(final XmlPullParser parser) throws XmlPullParserException,
			IOException {
		final String tagName = parser.getName();
		if (tagName.equals("title")) {
			// nextText leaves the parser on the end tag, which the loop's next() then moves past;
			// a later title tag overwrites an earlier one.
			title = parser.nextText();
		} else if (tagName.equals("hierarchy")) {
			type = parser.getAttributeValue(null, "type");
			name = parser.getAttributeValue(null, "name");
			id = parser.getAttributeValue(null, "id");
		} else if (tagName.equals("outline")) {
			final DisplayBlock block = new DisplayBlock();
			block.parseOutline(parser, this);
            addOutline(block);
		} else if (tagName.equals("apistatus")) {
			setApiStatus(Integer.parseInt(parser.nextText()));
        }
	}

	public void addOutline(final DisplayBlock block) {
		if (outlines == null) {
			outlines = new ArrayList<DisplayBlock>(5);
		}
		outlines.add(block);
	}

	public int getApiStatus() {
		return apiStatus;
	}

	public void setApiStatus(final int apiStatus) {
		this.apiStatus = apiStatus;
	}

	public List<DisplayBlock> getOutlines() {
		// Callers get a read-only view, or a shared empty list when nothing was parsed, never
		// null.
		return (outlines != null) && !outlines.isEmpty() ? Collections
				.unmodifiableList(outlines) : Collections.<DisplayBlock> emptyList();
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public DisplayBlock getRoot() {
		DisplayBlock root = null;
		if ((outlines != null) && (!outlines.isEmpty())) {
			// The assert only runs when assertions are enabled; otherwise any outlines after the
			// first are ignored.
			assert (outlines.size() == 1);
			root = outlines.get(0);
		}
		return root;
	}

    public LiveStreamingItem getLiveStreamingItem() {
        return liveStreamingItem;
    }

    public void setLiveStreamingItem(LiveStreamingItem liveStreamingItem) {
        this.liveStreamingItem = liveStreamingItem;
    }
}
