package com.garrotor.advert;

import java.util.Locale;

/**
 * Finds where to insert the inline ad into a story's HTML: after the first paragraph that ends at
 * or beyond the given share of the page, or after the last paragraph when none does.
 */
class InsertionPointFinder {

    private static final String PARAGRAPH_END = "</p>";

    private final String html;

    InsertionPointFinder(String html) {
        this.html = html != null ? html.toLowerCase(Locale.US) : "";
    }

    /**
     * @param percent the share of the page, 0 to 100, that comes before the ad
     * @return the index right after a paragraph's closing tag, -1 when the page has no paragraph
     */
    int findInsertionIndex(int percent) {
        int target = (int) ((long) html.length() * Math.max(0, Math.min(100, percent)) / 100);
        int index = -1;
        int end = html.indexOf(PARAGRAPH_END);
        while (end != -1) {
            index = end + PARAGRAPH_END.length();
            if (index >= target) {
                break;
            }
            end = html.indexOf(PARAGRAPH_END, index);
        }
        return index;
    }
}
