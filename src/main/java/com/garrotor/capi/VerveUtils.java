/*
 * Static helpers shared by the client code: hex encoding of bytes, GMT date formatting and parsing
 * with one shared formatter, string joining, advancing an XML pull parser to a named tag, and
 * releasing a finished HTTP response's entity. They also sort content items by display order and
 * then by date, and decide whether a media item has a playable type.
 */
package com.garrotor.capi;

import android.text.TextUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class provides some very simple utility methods
 */
class VerveUtils {
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * A single formatter instance is used by both toISO and fromIso. Each call resets its zone to
     * GMT before use. The pattern carries no zone suffix and no milliseconds.
     */
    private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.US);

    private VerveUtils() {
        // This should never be called
    }

    static String PAGE_VIEW_HISTORY_NAMESPACE = "http://www.publisher.example/xsd/capi/pageViewHistory";

    /**
     * This returns a string representation of byte array<br>
     * <p/>
     * A byte's hex value is printed in each of the two characters.<br>
     *
     * @param aBytes the byte array<br>
     * @return the string represented byte array
     */
    public static String toHexString(byte[] aBytes) {
        // Capacity is two hex characters per byte.
        StringBuilder result = new StringBuilder(aBytes.length * 2);
        for (int i = 0; i < aBytes.length; i++) {
            // The unsigned shift on a negative byte still carries sign bits, so the 0x0F mask
            // keeps only the high nibble; for example, byte 0xAB (-85) yields "a" here and "b" on
            // the next line, giving "ab", always lowercase.
            result.append(Integer.toHexString((aBytes[i] >>> 4) & 0x0F));
            result.append(Integer.toHexString(aBytes[i] & 0x0F));
        }
        return result.toString();
    }

    /**
     * Returns the date in ISO 8601 format in GMT
     */
    public static String toISO(Date aDate) {
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        return isoDateFormat.format(aDate);
    }

    /**
     * Parses the date in ISO 8601 format
     *
     * @throws IllegalArgumentException if the passed date string is not valid
     */
    public static Date fromIso(String aDate) {
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            // A string that does not match the pattern raises ParseException, which is rethrown
            // unchecked so callers need no checked handling.
            return isoDateFormat.parse(aDate);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not in ISO 8601 format:" + aDate, e);
        }
    }

    /**
     * This will join the passed in collection to a string using specified separator
     */
    public static <T> String join(Collection<T> aCol, String aSeparator, String enclosingString) {
        StringBuilder result = new StringBuilder();
        for (T item : aCol) {
            // The separator goes only before the second and later items, and every item is wrapped
            // in enclosingString; for example, [a, b] with "," and "'" gives "'a','b'". An empty
            // collection gives "".
            if (result.length() > 0) {
                result.append(aSeparator);
            }
            result.append(enclosingString).append(item).append(enclosingString);
        }

        return result.toString();
    }

    public static <T> String join(Collection<T> aCol, String aSeparator) {
        return join(aCol, aSeparator, "");
    }

    public static void skipToTag(XmlPullParser aParser, String aTagName) throws XmlPullParserException, IOException {
        // The parser is advanced before the first check, so if it already sits on a matching start
        // tag, that tag is skipped and the next one is sought. On return the parser is positioned
        // on the found tag. Matching is by name only, ignoring namespace, and reaching
        // END_DOCUMENT throws IllegalArgumentException.
        int eventType = aParser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && aParser.getName().equals(aTagName)) {
                return;
            }
            eventType = aParser.next();
        }

        throw new IllegalArgumentException("No such tag:" + aTagName);
    }

    public static boolean isValid(String aStr) {
        // Null and "" are invalid, while whitespace such as " " counts as valid.
        return aStr != null && aStr.length() > 0;
    }

    /**
     * Performs a clean up of an http response that is finished
     */
    public static void finished(HttpResponse response) {
        // A null response or entity is a no-op. A consume failure is only logged, so cleanup never
        // throws to the caller.
        if (response != null) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    // oops but don't worry about it
                    Logger.logWarning("Failed to consume entity", e);
                }
            }
        }
    }

    public static void sortContentItems(List<ContentItem> items) {
        if (items != null) {
            // Sorts in place, lower displayOrder first. Ties are broken by newest pubDate first,
            // and a missing date counts as 0, so it falls behind dated items. For example, two
            // items with order 1 and times 200 and 100 end up as 200, then 100.
            Collections.sort(items, new Comparator<ContentItem>() {
                @Override
                public int compare(ContentItem lhs, ContentItem rhs) {
                    final int lOrder = lhs.getDisplayOrder(),
                            rOrder = rhs.getDisplayOrder();
                    return lOrder < rOrder ? -1 : lOrder == rOrder ? comparePubDates(lhs, rhs) : 1;
                }

                private int comparePubDates(ContentItem lhs, ContentItem rhs) {
                    final long lTime = lhs.getPubDate() != null ? lhs.getPubDate().getTime() : 0,
                            rTime = rhs.getPubDate() != null ? rhs.getPubDate().getTime() : 0;
                    return lTime > rTime ? -1 : lTime == rTime ? 0 : 1;
                }
            });
        }
    }

    public static boolean canAddMediaItem(MediaItem mediaItem) {
        boolean result = true;

        // Null item, empty type or empty URL means false. Any type starting with "image/" (a
        // case-sensitive prefix) is accepted. Otherwise one of five stream types, compared
        // ignoring case, is required.
        if (mediaItem == null
             || TextUtils.isEmpty(mediaItem.getMediaType())
             || TextUtils.isEmpty(mediaItem.getUrl())) {
            result = false;
        } else if (!mediaItem.getMediaType().startsWith("image/")) {
            String mediaType = mediaItem.getMediaType();

            result = mediaType.equalsIgnoreCase("video/mp4")
                    || mediaType.equalsIgnoreCase("application/x-mpegurl")
                    || mediaType.equalsIgnoreCase("video/m3u8-variant")
                    || mediaType.equalsIgnoreCase("application/vnd.apple.mpegurl")
                    || mediaType.equalsIgnoreCase("video/3gpp");

            if (!result) {
                String url = mediaItem.getUrl();

                // Unlisted types still pass when the URL ends with ".mpd" or ".ism", a
                // case-sensitive suffix check; for example, "video/webm" with "a.mpd" gives true.
                result = url.endsWith(".mpd") || url.endsWith(".ism");
            }
        }

        return result;
    }
}
