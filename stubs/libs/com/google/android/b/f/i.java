// Stand-in for ExoPlayer r1 com.google.android.exoplayer.hls.HlsPlaylistParser: master and media playlists.
package com.google.android.b.f;

import android.net.Uri;

import com.google.android.b.k.h.Parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class i implements Parser<h> {

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    @Override
    public h parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        List<String> lines = new ArrayList<>();
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            throw new IOException("Input does not start with the #EXTM3U header: " + connectionUrl);
        }
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                return parseMaster(connectionUrl, lines);
            }
        }
        return parseMedia(connectionUrl, lines);
    }

    private static e_2 parseMaster(String baseUri, List<String> lines) {
        List<Variant> variants = new ArrayList<>();
        List<Variant> subtitles = new ArrayList<>();
        Map<String, String> streamInf = null;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> media = attributes(line);
                if ("SUBTITLES".equals(media.get("TYPE")) && media.containsKey("URI")) {
                    subtitles.add(new Variant(resolve(baseUri, media.get("URI")), 0, null, -1, -1,
                            media.get("LANGUAGE"), media.get("NAME")));
                }
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                streamInf = attributes(line);
            } else if (!line.startsWith("#") && streamInf != null) {
                int width = -1;
                int height = -1;
                String resolution = streamInf.get("RESOLUTION");
                if (resolution != null && resolution.contains("x")) {
                    width = Integer.parseInt(resolution.substring(0, resolution.indexOf('x')));
                    height = Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1));
                }
                String bandwidth = streamInf.get("BANDWIDTH");
                variants.add(new Variant(resolve(baseUri, line), bandwidth == null ? 0 : Integer.parseInt(bandwidth),
                        streamInf.get("CODECS"), width, height, null, null));
                streamInf = null;
            }
        }
        return new e_2(baseUri, variants, subtitles);
    }

    private static HlsMediaPlaylist parseMedia(String baseUri, List<String> lines) {
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        boolean live = true;
        long startUs = 0;
        long segmentDurationUs = 0;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                segmentDurationUs = (long) (Double.parseDouble(comma < 0 ? value : value.substring(0, comma)) * 1000000);
            } else if (line.equals("#EXT-X-ENDLIST")) {
                live = false;
            } else if (!line.startsWith("#")) {
                segments.add(new HlsMediaPlaylist.Segment(resolve(baseUri, line), startUs, segmentDurationUs));
                startUs += segmentDurationUs;
                segmentDurationUs = 0;
            }
        }
        return new HlsMediaPlaylist(baseUri, segments, live, startUs);
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            String value = matcher.group(2);
            attributes.put(matcher.group(1), value.startsWith("\"") ? value.substring(1, value.length() - 1) : value);
        }
        return attributes;
    }

    static String resolve(String baseUri, String uri) {
        Uri parsed = Uri.parse(uri);
        if (parsed.isAbsolute()) {
            return uri;
        }
        return java.net.URI.create(baseUri).resolve(uri).toString();
    }
}
