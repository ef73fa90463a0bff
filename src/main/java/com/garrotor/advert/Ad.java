package com.garrotor.advert;

import android.net.Uri;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One ad of the ad server's answer: the &lt;ad&gt; element with a click-through url, a banner image
 * and its alternate text, an optional tracking pixel, or the raw markup of a rich-media creative.
 */
public class Ad {

    private String adcellXmlResponse;
    private Uri clickthroughUrl;
    private Uri bannerImageUrl;
    private Uri trackingUrl;
    private String alternateText;
    private String rawResponse;

    /**
     * Keeps the whole answer for the feedback mail and returns a stream over it for the parser.
     */
    public InputStream saveAdcellXmlResponse(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        byte[] bytes = out.toByteArray();
        adcellXmlResponse = new String(bytes, "UTF-8");
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Reads the children of the &lt;ad&gt; element the parser stands on.
     */
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT
                && !(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String text = parser.nextText();
                text = text == null ? null : text.trim();
                if ("url".equals(name)) {
                    clickthroughUrl = toUri(text);
                } else if ("image".equals(name)) {
                    bannerImageUrl = toUri(text);
                } else if ("text".equals(name)) {
                    alternateText = text;
                } else if ("tracking".equals(name)) {
                    trackingUrl = toUri(text);
                } else if ("raw".equals(name)) {
                    rawResponse = text;
                }
            }
            eventType = parser.next();
        }
    }

    private static Uri toUri(String text) {
        return text == null || text.length() == 0 ? null : Uri.parse(text);
    }

    public boolean useRawResponse() {
        return rawResponse != null && rawResponse.length() > 0;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public Uri getClickthroughUrl() {
        return clickthroughUrl;
    }

    public Uri getTrackingUrl() {
        return trackingUrl;
    }

    public Uri getBannerImageUrl() {
        return bannerImageUrl;
    }

    public String getAlternateText() {
        return alternateText;
    }

    public String getAdcellXmlResponse() {
        return adcellXmlResponse;
    }
}
