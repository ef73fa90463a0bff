// Stand-in for ExoPlayer r1 com.google.android.exoplayer.extractor.ExtractorSampleSource: reads an MP4 file's duration and tracks.
package com.google.android.b.e;

import android.net.Uri;

import com.google.android.b.SampleSource;
import com.google.android.b.i.b_2;
import com.google.android.b.j.l;
import com.google.android.b.j.o;
import com.google.android.b.k_2;
import com.google.android.b.w;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class h implements SampleSource {

    private final Uri uri;
    private final o dataSource;
    private final List<w> formats = new ArrayList<>();
    private long durationUs = k_2.UNKNOWN_TIME;
    private boolean prepared;

    public h(Uri uri, o dataSource, l allocator, int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    @Override
    public synchronized void prepare() throws IOException {
        if (prepared) {
            return;
        }
        ByteBuffer data;
        try (InputStream in = dataSource.open(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            data = ByteBuffer.wrap(out.toByteArray());
        }
        int moov = findBox(data, 0, data.limit(), "moov");
        if (moov < 0) {
            throw new IOException("None of the available extractors could read the stream: " + uri);
        }
        readMovie(data, moov + 8, moov + data.getInt(moov));
        prepared = true;
    }

    private void readMovie(ByteBuffer data, int start, int end) {
        int mvhd = findBox(data, start, end, "mvhd");
        if (mvhd >= 0) {
            int version = data.get(mvhd + 8);
            long timescale = data.getInt(mvhd + (version == 1 ? 28 : 20)) & 0xffffffffL;
            long duration = version == 1 ? data.getLong(mvhd + 32) : data.getInt(mvhd + 24) & 0xffffffffL;
            if (timescale > 0) {
                durationUs = duration * 1000000 / timescale;
            }
        }
        for (int pos = start; pos + 8 <= end; pos += Math.max(8, data.getInt(pos))) {
            if (type(data, pos).equals("trak")) {
                readTrack(data, pos + 8, pos + data.getInt(pos), formats.size() + 1);
            }
        }
    }

    private void readTrack(ByteBuffer data, int start, int end, int trackId) {
        int tkhd = findBox(data, start, end, "tkhd");
        int width = -1;
        int height = -1;
        if (tkhd >= 0) {
            int tkhdEnd = tkhd + data.getInt(tkhd);
            width = data.getInt(tkhdEnd - 8) >>> 16;
            height = data.getInt(tkhdEnd - 4) >>> 16;
        }
        int mdia = findBox(data, start, end, "mdia");
        if (mdia < 0) {
            return;
        }
        int mdiaEnd = mdia + data.getInt(mdia);
        String language = null;
        int mdhd = findBox(data, mdia + 8, mdiaEnd, "mdhd");
        if (mdhd >= 0) {
            int code = data.getShort(mdhd + (data.get(mdhd + 8) == 1 ? 40 : 28)) & 0x7fff;
            language = new String(new char[] {(char) ((code >> 10) + 0x60), (char) (((code >> 5) & 0x1f) + 0x60),
                    (char) ((code & 0x1f) + 0x60)});
        }
        int stsd = findPath(data, mdia + 8, mdiaEnd, "minf", "stbl", "stsd");
        if (stsd < 0) {
            return;
        }
        int entry = stsd + 16;
        String mimeType = mimeType(type(data, entry));
        if (mimeType == null) {
            return;
        }
        if (mimeType.startsWith("audio/")) {
            int channels = data.getShort(entry + 24);
            int sampleRate = data.getInt(entry + 32) >>> 16;
            formats.add(new w(String.valueOf(trackId), mimeType, w.NO_VALUE, false, w.NO_VALUE, w.NO_VALUE,
                    channels, sampleRate, language));
        } else if (mimeType.startsWith("video/")) {
            formats.add(new w(String.valueOf(trackId), mimeType, w.NO_VALUE, false, width, height,
                    w.NO_VALUE, w.NO_VALUE, null));
        } else {
            formats.add(new w(String.valueOf(trackId), mimeType, w.NO_VALUE, false, w.NO_VALUE, w.NO_VALUE,
                    w.NO_VALUE, w.NO_VALUE, language));
        }
    }

    private static String mimeType(String sampleEntry) {
        switch (sampleEntry) {
            case "avc1":
            case "avc3":
                return "video/avc";
            case "hvc1":
            case "hev1":
                return "video/hevc";
            case "mp4v":
                return "video/mp4v-es";
            case "mp4a":
                return "audio/mp4a-latm";
            case "ac-3":
                return "audio/ac3";
            case "wvtt":
                return "text/vtt";
            case "tx3g":
                return "application/x-quicktime-tx3g";
            default:
                return null;
        }
    }

    private static int findPath(ByteBuffer data, int start, int end, String... path) {
        int box = -1;
        for (String type : path) {
            box = findBox(data, start, end, type);
            if (box < 0) {
                return -1;
            }
            start = box + 8;
            end = box + data.getInt(box);
        }
        return box;
    }

    private static int findBox(ByteBuffer data, int start, int end, String type) {
        for (int pos = start; pos + 8 <= end; ) {
            int size = data.getInt(pos);
            if (type(data, pos).equals(type)) {
                return pos;
            }
            if (size < 8) {
                return -1;
            }
            pos += size;
        }
        return -1;
    }

    private static String type(ByteBuffer data, int box) {
        return new String(new char[] {(char) data.get(box + 4), (char) data.get(box + 5), (char) data.get(box + 6),
                (char) data.get(box + 7)});
    }

    @Override
    public long getDurationUs() {
        return durationUs;
    }

    @Override
    public List<w> getFormats() {
        return formats;
    }

    @Override
    public List<b_2> getCues(w format, long positionMs) {
        return Collections.emptyList();
    }
}
