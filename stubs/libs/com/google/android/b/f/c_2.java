// Stand-in for ExoPlayer r1 com.google.android.exoplayer.hls.HlsChunkSource: loads the stream's media playlist, or the WebVTT subtitle renditions.
package com.google.android.b.f;

import android.net.Uri;

import com.google.android.b.i.b_2;
import com.google.android.b.j.m;
import com.google.android.b.j.o;
import com.google.android.b.k_2;
import com.google.android.b.w;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class c_2 {

    private static final Pattern CUE_TIMING = Pattern.compile(
            "((?:\\d+:)?\\d{2}:\\d{2}\\.\\d{3})\\s+-->\\s+((?:\\d+:)?\\d{2}:\\d{2}\\.\\d{3})");

    private static final class TimedCue {
        final long startMs;
        final long endMs;
        final b_2 cue;

        TimedCue(long startMs, long endMs, String text) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.cue = new b_2(text);
        }
    }

    private final o dataSource;
    private final String url;
    private final h playlist;
    private final com.google.android.b.f.b_2 trackSelector;
    private final List<w> formats = new ArrayList<>();
    private final Map<w, List<TimedCue>> cues = new HashMap<>();
    private long durationUs = k_2.UNKNOWN_TIME;

    public c_2(boolean isMaster, o dataSource, String playlistUrl, h playlist, com.google.android.b.f.b_2 trackSelector,
               m bandwidthMeter, l timestampAdjusterProvider, int adaptiveMode) {
        this.dataSource = dataSource;
        this.url = playlistUrl;
        this.playlist = playlist;
        this.trackSelector = trackSelector;
    }

    void prepare() throws IOException {
        if (trackSelector.subtitles) {
            prepareSubtitles();
            return;
        }
        List<Variant> variants = playlist instanceof e_2 ? ((e_2) playlist).variants
                : Collections.singletonList(new Variant(url, 0, null, -1, -1, null, null));
        if (variants.isEmpty()) {
            throw new IOException("No variants in " + url);
        }
        HlsMediaPlaylist media = playlist instanceof HlsMediaPlaylist ? (HlsMediaPlaylist) playlist
                : loadMediaPlaylist(variants.get(0).url);
        durationUs = media.live ? k_2.UNKNOWN_TIME : media.durationUs;
        if (variants.size() > 1) {
            formats.add(new w("auto", "video/avc", w.NO_VALUE, true, w.NO_VALUE, w.NO_VALUE, w.NO_VALUE, w.NO_VALUE, null));
        }
        boolean audio = false;
        for (int index = 0; index < variants.size(); index++) {
            Variant variant = variants.get(index);
            String codecs = variant.codecs;
            if (codecs == null || codecs.contains("avc") || codecs.contains("hvc") || codecs.contains("hev") || variant.width > 0) {
                String mimeType = codecs != null && (codecs.contains("hvc") || codecs.contains("hev")) ? "video/hevc" : "video/avc";
                formats.add(new w(String.valueOf(index), mimeType, variant.bandwidth, false, variant.width, variant.height,
                        w.NO_VALUE, w.NO_VALUE, null));
            }
            audio |= codecs == null || codecs.contains("mp4a");
        }
        if (audio) {
            formats.add(new w("audio", "audio/mp4a-latm", w.NO_VALUE, false, w.NO_VALUE, w.NO_VALUE, 2, 44100, null));
        }
    }

    private void prepareSubtitles() throws IOException {
        if (!(playlist instanceof e_2)) {
            return;
        }
        for (Variant rendition : ((e_2) playlist).b) {
            HlsMediaPlaylist media = loadMediaPlaylist(rendition.url);
            List<TimedCue> renditionCues = new ArrayList<>();
            for (HlsMediaPlaylist.Segment segment : media.segments) {
                parseWebVtt(read(segment.url), renditionCues);
            }
            w format = new w(rendition.name, "text/vtt", w.NO_VALUE, false, w.NO_VALUE, w.NO_VALUE, w.NO_VALUE,
                    w.NO_VALUE, rendition.language);
            formats.add(format);
            cues.put(format, renditionCues);
            durationUs = Math.max(durationUs, media.live ? k_2.UNKNOWN_TIME : media.durationUs);
        }
    }

    private HlsMediaPlaylist loadMediaPlaylist(String playlistUrl) throws IOException {
        try (InputStream in = dataSource.open(Uri.parse(playlistUrl))) {
            h loaded = new i().parse(playlistUrl, in);
            if (!(loaded instanceof HlsMediaPlaylist)) {
                throw new IOException("Expected a media playlist: " + playlistUrl);
            }
            return (HlsMediaPlaylist) loaded;
        }
    }

    private String read(String segmentUrl) throws IOException {
        try (InputStream in = dataSource.open(Uri.parse(segmentUrl))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void parseWebVtt(String text, List<TimedCue> out) {
        String[] lines = text.replace("\r", "").split("\n");
        for (int index = 0; index < lines.length; index++) {
            Matcher timing = CUE_TIMING.matcher(lines[index]);
            if (timing.find()) {
                StringBuilder cueText = new StringBuilder();
                while (++index < lines.length && !lines[index].trim().isEmpty()) {
                    cueText.append(cueText.length() > 0 ? "\n" : "").append(lines[index]);
                }
                out.add(new TimedCue(millis(timing.group(1)), millis(timing.group(2)), cueText.toString()));
            }
        }
    }

    private static long millis(String time) {
        String[] parts = time.split(":");
        long ms = Math.round(Double.parseDouble(parts[parts.length - 1]) * 1000);
        for (int index = parts.length - 2, factor = 60000; index >= 0; index--, factor *= 60) {
            ms += Long.parseLong(parts[index]) * factor;
        }
        return ms;
    }

    long getDurationUs() {
        return durationUs;
    }

    List<w> getFormats() {
        return formats;
    }

    List<b_2> getCues(w format, long positionMs) {
        List<TimedCue> trackCues = cues.get(format);
        if (trackCues == null) {
            return Collections.emptyList();
        }
        List<b_2> shown = new ArrayList<>();
        for (TimedCue cue : trackCues) {
            if (cue.startMs <= positionMs && positionMs < cue.endMs) {
                shown.add(cue.cue);
            }
        }
        return shown;
    }
}
