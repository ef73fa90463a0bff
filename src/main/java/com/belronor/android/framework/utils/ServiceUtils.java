package com.belronor.android.framework.utils;

import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.exception.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ServiceUtils {

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final double EARTH_RADIUS_KM = 6371.0;

    private ServiceUtils() {
    }

    public static byte[] loadResource(final String url) throws ConnectionException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ConnectionException(url + " answered " + code, code);
            }
            final InputStream in = connection.getInputStream();
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new ConnectionException(url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static String loadResourceAsString(final String url, final String charset) throws ConnectionException {
        try {
            return new String(loadResource(url), charset);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new ConnectionException(url, e);
        }
    }

    /**
     * Great-circle (haversine) distance.
     */
    public static double kilometersBetweenLatLng(final LatLng p1, final LatLng p2) {
        final double dLat = Math.toRadians(p2.latitude - p1.latitude);
        final double dLng = Math.toRadians(p2.longitude - p1.longitude);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(p1.latitude)) * Math.cos(Math.toRadians(p2.latitude))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static double calculateSegmentLength(final PointF p1, final PointF p2) {
        return Math.hypot(p2.x - p1.x, p2.y - p1.y);
    }

    /**
     * Cosine of the direction from p1 towards p2.
     */
    public static double calculateCos(final PointF p1, final PointF p2) {
        final double length = calculateSegmentLength(p1, p2);
        return length == 0 ? 0 : (p2.x - p1.x) / length;
    }

    /**
     * Sine of the direction from p1 towards p2.
     */
    public static double calculateSin(final PointF p1, final PointF p2) {
        final double length = calculateSegmentLength(p1, p2);
        return length == 0 ? 0 : (p2.y - p1.y) / length;
    }

    /**
     * Angle in radians of the point around the center, in (-π, π].
     */
    public static double calculateASin(final PointF center, final PointF point) {
        return Math.atan2(point.y - center.y, point.x - center.x);
    }

    public static double convertToPositiveAngleIfNecessary(final double angle) {
        return angle < 0 ? angle + 2 * Math.PI : angle;
    }

    public static void calculatePointOnCircle(final PointF center, final double angle, final float radius,
            final PointF result) {
        result.x = (float) (center.x + radius * Math.cos(angle));
        result.y = (float) (center.y + radius * Math.sin(angle));
    }
}
