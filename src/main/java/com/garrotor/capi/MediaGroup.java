/*
 * Reads one media group element into a featured MediaItem, taken from the first content entry,
 * which carries each later content entry as a group item; the group description then becomes the
 * caption of all of them.
 */
package com.garrotor.capi;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class MediaGroup {
    private MediaItem item;
    private String description;

    void parseGroup(final XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "group");

        int eventType = parser.getEventType();
        boolean featuredRead = false;

        // A fresh item on every call, so parsing another group replaces the earlier result.
        item = new MediaItem();

        // The check runs before next(), so the opening group tag is stepped past, and the loop
        // ends on the matching group end tag.
        while (eventType != XmlPullParser.END_TAG || !"group".equals(parser.getName())) {
            eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                final String name = parser.getName();

                if ("content".equals(name)) {
                    if (!featuredRead) {
                        featuredRead = true;
                        item.parseContent(parser);
                    } else {
                        final MediaItem groupItem = new MediaItem();

                        groupItem.parseContent(parser);

                        item.getGroupItems().add(groupItem);
                    }

                } else if ("description".equals(name)) {

                    // The description applies to the featured item AND all
                    // the group items.

                    description = parser.nextText();
                }
            }
        }

        // Captions are applied after the loop, so the description counts wherever it sits in the
        // group, and it replaces captions the content entries set themselves.
        if (description != null) {
            item.setCaption(description);

            for (MediaItem groupItem : item.getGroupItems()) {
                groupItem.setCaption(description);
            }
        }
    }

    public MediaItem getItem() {
        return item;
    }
}
