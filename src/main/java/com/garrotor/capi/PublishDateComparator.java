package com.garrotor.capi;

import java.util.Comparator;
import java.util.Date;

/**
 * Comparator used to sort content items by publish date.
 *
 * This comparator orders content items newest first.
 */
public class PublishDateComparator implements Comparator<ContentItem> {


    @Override
    public int compare(final ContentItem o1, final ContentItem o2) {
        final Date date1 = o1.getPubDate();
        final Date date2 = o2.getPubDate();

        // The arguments are swapped so later dates sort first. Both publish dates must be
        // non-null, or compareTo throws.
        return date2.compareTo(date1);
    }
}
