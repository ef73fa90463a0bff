// Stand-in for ExoPlayer r1 com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser: duration and representations of an MPD.
package com.google.android.b.c.a;

import com.google.android.b.k.h;
import com.google.android.b.w;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public final class MediaPresentationDescriptionParser implements h.Parser<MediaPresentationDescription> {

    private static final Pattern DURATION = Pattern.compile(
            "P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?");

    @Override
    public MediaPresentationDescription parse(String connectionUrl, InputStream inputStream) throws IOException {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
        } catch (Exception e) {
            throw new IOException("Invalid MPD: " + connectionUrl, e);
        }
        Element mpd = document.getDocumentElement();
        if (!"MPD".equals(mpd.getLocalName() != null ? mpd.getLocalName() : mpd.getTagName())) {
            throw new IOException("Not an MPD: " + connectionUrl);
        }
        List<w> representations = new ArrayList<>();
        NodeList sets = mpd.getElementsByTagName("AdaptationSet");
        for (int s = 0; s < sets.getLength(); s++) {
            Element set = (Element) sets.item(s);
            NodeList items = set.getElementsByTagName("Representation");
            for (int r = 0; r < items.getLength(); r++) {
                Element item = (Element) items.item(r);
                String containerType = attribute(item, set, "mimeType");
                String codecs = attribute(item, set, "codecs");
                String mimeType = mimeType(containerType != null ? containerType : attribute(item, set, "contentType") + "/", codecs);
                representations.add(new w(item.getAttribute("id"), mimeType, number(item.getAttribute("bandwidth")), false,
                        number(attribute(item, set, "width")), number(attribute(item, set, "height")), w.NO_VALUE,
                        number(attribute(item, set, "audioSamplingRate")), attribute(item, set, "lang")));
            }
        }
        return new MediaPresentationDescription(durationMs(mpd.getAttribute("mediaPresentationDuration")),
                "dynamic".equals(mpd.getAttribute("type")), representations);
    }

    private static String mimeType(String containerType, String codecs) {
        if (containerType.startsWith("video/")) {
            return codecs != null && (codecs.startsWith("hvc") || codecs.startsWith("hev")) ? "video/hevc"
                    : codecs != null && codecs.startsWith("avc") ? "video/avc" : containerType;
        }
        if (containerType.startsWith("audio/")) {
            return codecs != null && codecs.startsWith("mp4a") ? "audio/mp4a-latm" : containerType;
        }
        return "application/mp4".equals(containerType) && codecs != null && codecs.startsWith("stpp")
                ? "application/ttml+xml" : containerType;
    }

    private static String attribute(Element item, Element set, String name) {
        String value = item.getAttribute(name);
        if (value.isEmpty()) {
            value = set.getAttribute(name);
        }
        return value.isEmpty() ? null : value;
    }

    private static int number(String value) {
        return value == null || value.isEmpty() ? w.NO_VALUE : Integer.parseInt(value);
    }

    static long durationMs(String value) {
        Matcher matcher = DURATION.matcher(value == null ? "" : value);
        if (!matcher.matches()) {
            return -1;
        }
        double seconds = matcher.group(4) == null ? 0 : Double.parseDouble(matcher.group(4));
        long minutes = (matcher.group(1) == null ? 0 : Long.parseLong(matcher.group(1)) * 1440)
                + (matcher.group(2) == null ? 0 : Long.parseLong(matcher.group(2)) * 60)
                + (matcher.group(3) == null ? 0 : Long.parseLong(matcher.group(3)));
        return minutes * 60000 + Math.round(seconds * 1000);
    }
}
