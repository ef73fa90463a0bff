// Stand-in for ExoPlayer r1 com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifestParser: duration and quality levels.
package com.google.android.b.h;

import com.google.android.b.k.h;
import com.google.android.b.w;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public final class SmoothStreamingManifestParser implements h.Parser<SmoothStreamingManifest> {

    @Override
    public SmoothStreamingManifest parse(String connectionUrl, InputStream inputStream) throws IOException {
        Element media;
        try {
            media = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Invalid manifest: " + connectionUrl, e);
        }
        if (!"SmoothStreamingMedia".equals(media.getTagName())) {
            throw new IOException("Not a Smooth Streaming manifest: " + connectionUrl);
        }
        long timescale = media.getAttribute("TimeScale").isEmpty() ? 10000000L : Long.parseLong(media.getAttribute("TimeScale"));
        long duration = media.getAttribute("Duration").isEmpty() ? 0 : Long.parseLong(media.getAttribute("Duration"));
        List<w> tracks = new ArrayList<>();
        NodeList streams = media.getElementsByTagName("StreamIndex");
        for (int s = 0; s < streams.getLength(); s++) {
            Element stream = (Element) streams.item(s);
            String type = stream.getAttribute("Type");
            NodeList levels = stream.getElementsByTagName("QualityLevel");
            for (int q = 0; q < levels.getLength(); q++) {
                Element level = (Element) levels.item(q);
                tracks.add(new w(s + "." + q, mimeType(type, level.getAttribute("FourCC")), number(level, "Bitrate"), false,
                        number(level, "MaxWidth"), number(level, "MaxHeight"), number(level, "Channels"),
                        number(level, "SamplingRate"), stream.getAttribute("Language").isEmpty() ? null : stream.getAttribute("Language")));
            }
        }
        return new SmoothStreamingManifest(duration * 1000000 / timescale, "TRUE".equalsIgnoreCase(media.getAttribute("IsLive")), tracks);
    }

    private static String mimeType(String type, String fourCC) {
        switch (type) {
            case "video":
                return "HEVC".equalsIgnoreCase(fourCC) || "HVC1".equalsIgnoreCase(fourCC) ? "video/hevc" : "video/avc";
            case "audio":
                return "EC-3".equalsIgnoreCase(fourCC) ? "audio/eac3" : "audio/mp4a-latm";
            default:
                return "application/ttml+xml";
        }
    }

    private static int number(Element element, String name) {
        String value = element.getAttribute(name);
        return value.isEmpty() ? w.NO_VALUE : Integer.parseInt(value);
    }
}
