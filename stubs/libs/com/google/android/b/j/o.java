// Stand-in for ExoPlayer r1 com.google.android.exoplayer.upstream.DefaultUriDataSource: reads http(s), file, asset and content URIs.
package com.google.android.b.j;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class o {

    private static final int MAX_REDIRECTS = 20;

    private final Context context;
    private final m bandwidthMeter;
    private final String userAgent;
    private final boolean allowCrossProtocolRedirects;

    public o(Context context, m bandwidthMeter, String userAgent, boolean allowCrossProtocolRedirects) {
        this.context = context.getApplicationContext();
        this.bandwidthMeter = bandwidthMeter;
        this.userAgent = userAgent;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    /**
     * Reads the whole resource; an HTTP status of 400 or more fails with "Response code: N".
     */
    public InputStream open(Uri uri) throws IOException {
        long start = SystemClock.elapsedRealtime();
        byte[] data;
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            data = readHttp(uri.toString());
        } else if ("asset".equals(scheme) || ("file".equals(scheme) && uri.getPath().startsWith("/android_asset/"))) {
            String path = uri.getPath().replaceFirst("^/(android_asset/)?", "");
            data = readAll(context.getAssets().open(path));
        } else if ("content".equals(scheme)) {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("Could not open " + uri);
            }
            data = readAll(in);
        } else {
            data = readAll(new FileInputStream(uri.getPath()));
        }
        if (bandwidthMeter != null) {
            bandwidthMeter.onTransfer(data.length, (int) (SystemClock.elapsedRealtime() - start));
        }
        return new ByteArrayInputStream(data);
    }

    private byte[] readHttp(String url) throws IOException {
        for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                URL next = new URL(new URL(url), location);
                if (!allowCrossProtocolRedirects && !next.getProtocol().equals(new URL(url).getProtocol())) {
                    throw new IOException("Unsupported cross-protocol redirect");
                }
                connection.disconnect();
                url = next.toString();
                continue;
            }
            if (code >= 400) {
                connection.disconnect();
                throw new IOException("Response code: " + code);
            }
            try {
                return readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Too many redirects");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
