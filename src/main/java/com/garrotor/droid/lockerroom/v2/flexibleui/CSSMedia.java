/*
 * Turns a media-query string into width and height bounds that can be compared by value.
 * mediaFromString scans for min/max width and height clauses and stores each value after
 * VerveUtils.pixFromDip, and any bound it does not find keeps its unbounded default. toString
 * rebuilds a query-style string from the non-default fields only.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.content.Context;
import android.text.TextUtils;

import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSSMedia {
    // e.g. "@media (min-width: 400px) and (max-width: 500px) and (max-height: 800px) and (min-height: 200px) and (orientation: landscape or portrait)"
    private static final String MIN_WIDTH_PROPERTY = "min-width";
    private static final String MAX_WIDTH_PROPERTY = "max-width";
    private static final String MIN_HEIGHT_PROPERTY = "min-height";
    private static final String MAX_HEIGHT_PROPERTY = "max-height";
    /**
     * Defaults mean no limit: minimums 0, maximums Integer.MAX_VALUE, orientation ANY; toString
     * skips any field still at its default.
     */
    private int minWidth, minHeight;
    private int maxWidth = Integer.MAX_VALUE, maxHeight = Integer.MAX_VALUE;
    private MediaOrientation orientation = MediaOrientation.ANY;

    enum MediaOrientation {PORTRAIT, LANDSCAPE, ANY};

    /**
     * Instances come only from mediaFromString.
     */
    private CSSMedia(){

    }

    public static CSSMedia mediaFromString(Context context, String mediaString){
        CSSMedia cssMedia = new CSSMedia();
        // Matches one of the four property names, a colon and optional spaces, and captures
        // everything up to the next ')'; it is case-insensitive, so "(MAX-WIDTH: 500px)" gives
        // groups "MAX-WIDTH" and "500px".
        Pattern pattern = Pattern.compile("(" + MIN_WIDTH_PROPERTY + "|" + MAX_WIDTH_PROPERTY + "|" +
                MIN_HEIGHT_PROPERTY + "|" + MAX_HEIGHT_PROPERTY + "):\\s*([^)]+)", Pattern.CASE_INSENSITIVE);
                        Matcher matcher = pattern.matcher(mediaString);
                        // Each clause found overwrites its field, so a repeated property keeps its
                        // last value; text matching none of the four names is ignored.
                        while(matcher.find()){
                            if(matcher.groupCount() == 2){
                                String property = CSSUIParser.removeWhiteSpaces(matcher.group(1));
                                String value = CSSUIParser.removeWhiteSpaces(matcher.group(2));
                                if (!TextUtils.isEmpty(property) && !TextUtils.isEmpty(value)) {
                                    if (MIN_WIDTH_PROPERTY.equalsIgnoreCase(property)) {
                                        // Strips "px", parses with CssParserHelper.getInt and
                                        // stores what pixFromDip returns, so the field holds the
                                        // converted number rather than the one written in the
                                        // string.
                                        cssMedia.minWidth = VerveUtils.pixFromDip(CssParserHelper.getInt(value.replace("px", "")), context);
                                    } else if (MAX_WIDTH_PROPERTY.equalsIgnoreCase(property)) {
                                        cssMedia.maxWidth = VerveUtils.pixFromDip(CssParserHelper.getInt(value.replace("px", "")), context);
                                    }  else if (MIN_HEIGHT_PROPERTY.equalsIgnoreCase(property)) {
                                        cssMedia.minHeight = VerveUtils.pixFromDip(CssParserHelper.getInt(value.replace("px", "")), context);
                                    } else if (MAX_HEIGHT_PROPERTY.equalsIgnoreCase(property)) {
                                        cssMedia.maxHeight = VerveUtils.pixFromDip(CssParserHelper.getInt(value.replace("px", "")), context);
                                    }
                                }
                            }
                        }
        return cssMedia;
    }

	@Override
    public String toString() {
        // Clauses are appended in the order min-width, min-height, max-width, max-height,
        // orientation, with " and" before every clause but the first; minWidth 400 and maxWidth
        // 500 give "(min-width: 400px) and(max-width: 500px)", and all defaults give an empty
        // string.
        StringBuilder sb = new StringBuilder();
        if (minWidth > 0) {
            if (sb.length() > 0) {
                sb.append(" and");
            }
            // Locale.US keeps the digits ASCII whatever the device locale.
            sb.append(String.format(Locale.US, "(" + MIN_WIDTH_PROPERTY + ": %dpx)", minWidth));
        }
        if (minHeight > 0) {
            if (sb.length() > 0) {
                sb.append(" and");
            }
            sb.append(String.format(Locale.US, "(" + MIN_HEIGHT_PROPERTY + ": %dpx)", minHeight));
        }
        if (maxWidth < Integer.MAX_VALUE) {
            if (sb.length() > 0) {
                sb.append(" and");
            }
            sb.append(String.format(Locale.US, "(" + MAX_WIDTH_PROPERTY + ": %dpx)", maxWidth));
        }
        if (maxHeight < Integer.MAX_VALUE) {
            if (sb.length() > 0) {
                sb.append(" and");
            }
            sb.append(String.format(Locale.US, "(" + MAX_HEIGHT_PROPERTY + ": %dpx)", maxHeight));
        }
        if (orientation != MediaOrientation.ANY) {
            if (sb.length() > 0) {
                sb.append(" and");
            }
            String orientationString = orientation == MediaOrientation.LANDSCAPE ? "landscape" : "portrait";
            sb.append(String.format("orientation: %s", orientationString));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when all four bounds and the orientation match.
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof CSSMedia) {
            CSSMedia cssMedia = (CSSMedia) o;
            return (minWidth == cssMedia.minWidth) &&
                    (minHeight == cssMedia.minHeight) &&
                    (maxWidth == cssMedia.maxWidth) &&
                    (maxHeight == cssMedia.maxHeight) &&
                    (orientation == cssMedia.orientation);
        }
        return false;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public MediaOrientation getOrientation() {
        return orientation;
    }

	@Override
    public int hashCode() {
        // Shifts and sums the four bounds in int arithmetic, so large values wrap; minWidth 1,
        // minHeight 0, maxWidth 2 and maxHeight 3 give 65536 + 0 + 32 + 3 = 65571. Orientation is
        // left out, and equal objects still get equal hashes.
        return (this.minWidth << 16) + (this.minHeight << 12) + (this.maxWidth << 4) + this.maxHeight;
    }

}
