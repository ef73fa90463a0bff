// Stand-in for Play services' GoogleCloudMessaging: registers the app with the push stand-in server over HTTPS.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GoogleCloudMessaging {
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    public static final String ERROR_MAIN_THREAD = "MAIN_THREAD";

    static final String REGISTER_URL = "https://gcm.sdk-vendor.example/c2dm/register3";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException(ERROR_MAIN_THREAD);
        }
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds) {
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(senderId);
        }
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String body = "app=" + URLEncoder.encode(context.getPackageName(), "UTF-8")
                + "&sender=" + URLEncoder.encode(senders.toString(), "UTF-8")
                + "&device=" + URLEncoder.encode(device != null ? device : "0", "UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(REGISTER_URL).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            String text = answer.toString("UTF-8").trim();
            if (text.startsWith("token=")) {
                return text.substring("token=".length());
            }
            throw new IOException(text.startsWith("Error=") ? text.substring("Error=".length()) : ERROR_SERVICE_NOT_AVAILABLE);
        } finally {
            connection.disconnect();
        }
    }
}
