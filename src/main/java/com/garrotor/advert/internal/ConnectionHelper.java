package com.garrotor.advert.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Factory for HTTP(S) connections that share timeout, User-Agent and proxy handling. None of these
 * methods connects, so callers may still set headers and write a body.
 */
public class ConnectionHelper {

    public static enum CookiePolicy {
        ACCEPT_ALL,
        ACCEPT_NONE,
        ACCEPT_ORIGINAL_SERVER
    }

    public static class ConnectionParams {
        /**
         * Milliseconds, applied to both the connect and read timeouts (30 s each).
         */
        public int timeout = 30 * 1000;
        public int proxyFlags;
        public CookiePolicy cookiePolicy = CookiePolicy.ACCEPT_ORIGINAL_SERVER;
    }

    public static HttpURLConnection openGetConnection(String urlString, ConnectionParams params)
            throws IOException {
        HttpURLConnection connection = openHttpConnection(urlString, params);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        return connection;
    }

    public static HttpURLConnection openSecureGetConnection(String urlString, ConnectionParams params)
            throws IOException {
        // The cast in openHttpsConnection throws ClassCastException when the URL is not https.
        HttpsURLConnection connection = openHttpsConnection(urlString, params);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        return connection;
    }

    public static HttpURLConnection openPostConnection(String urlString, ConnectionParams params)
            throws IOException {
        HttpURLConnection connection = openHttpConnection(urlString, params);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        return connection;
    }

    public static HttpsURLConnection openSecurePostConnection(String urlString, ConnectionParams params)
            throws IOException {
        HttpsURLConnection connection = openHttpsConnection(urlString, params);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        return connection;
    }

    public static HttpURLConnection openHttpConnection(String urlString, @NonNull ConnectionParams params)
            throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) openConnection(url, params.proxyFlags);
        applyParams(connection, params);
        return connection;
    }

    public static HttpsURLConnection openHttpsConnection(String urlString, @NonNull ConnectionParams params)
            throws IOException {
        URL url = new URL(urlString);
        HttpsURLConnection connection = (HttpsURLConnection) openConnection(url, params.proxyFlags);
        applyParams(connection, params);
        return connection;
    }

    private static java.net.CookiePolicy toJavaCookiePolicy(CookiePolicy policy) {
        // A null policy throws NullPointerException at the switch. The final return is reached by
        // no enum value and only satisfies the compiler.
        switch (policy) {
            case ACCEPT_ALL:
                return java.net.CookiePolicy.ACCEPT_ALL;
            case ACCEPT_NONE:
                return java.net.CookiePolicy.ACCEPT_NONE;
            case ACCEPT_ORIGINAL_SERVER:
                return java.net.CookiePolicy.ACCEPT_ORIGINAL_SERVER;
        }
        return java.net.CookiePolicy.ACCEPT_ORIGINAL_SERVER;
    }

    public static void applyParams(HttpURLConnection connection, ConnectionParams params) {
        java.net.CookiePolicy policy = toJavaCookiePolicy(params.cookiePolicy);
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(policy);
        CookieHandler.setDefault(cookieManager);
        int timeout = params.timeout;
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        // Every connection carries the SDK User-Agent instead of the platform default.
        connection.setRequestProperty("User-Agent", AdUtils.getUserAgent());
    }

    @Nullable
    public static String getHeaderValue(@NonNull URLConnection connection, @NonNull String key) {
        // Null when the header is absent or the lookup throws.
        String value = null;
        try {
            value = connection.getHeaderField(key);
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Opens a connection to the given url. The device's configured proxy is used if overrideProxy is true
     * or, when it is null, if all proxy flags are enabled; otherwise a connection without proxy is attempted,
     * falling back to the configured proxy if that throws.
     *
     * @param url the URL to open
     * @return the connection
     * @throws IOException if the connection fails
     */
    public static URLConnection openConnectionWithProxy(URL url, int proxyFlags, @Nullable Boolean overrideProxy) throws IOException {
        URLConnection retVal;

        // use the provided override setting, if provided; otherwise check the provided proxy flags
        boolean useDefault = overrideProxy != null ? overrideProxy : isFlagSet(proxyFlags);
        if (useDefault) {
            retVal = url.openConnection();
        } else {
            try {
                retVal = url.openConnection(Proxy.NO_PROXY);
            } catch (Exception e) {
                // fail instead of falling back to the configured proxy if the flags require it
                if (AdUtils.isStrictMode() && (proxyFlags & 1) == 1 && (AdUtils.getEnabledFlags() & 1024) == 1024) {
                    // The IOException carries no message.
                    throw new IOException();
                } else {
                    retVal = url.openConnection();
                }
            }
        }
        return retVal;
    }

    /**
     * Opens a connection to the given URL, using the provided flags to
     * determine if network requests should go through the device's
     * configured proxy.
     *
     * @param url          The URL to open
     * @param proxyFlags   The request's proxy flags
     * @return A url connection to the requested URL
     * @throws IOException If the connection cannot be opened
     */
    public static URLConnection openConnection(URL url, int proxyFlags) throws IOException {
        // Passing null lets the flags alone decide.
        return openConnectionWithProxy(url, proxyFlags, null);
    }

    /**
     * Checks whether all of the given proxy flags are enabled.
     *
     * @param proxyFlags   The request's proxy flags
     * @return true if every given flag is enabled
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    static boolean isFlagSet(int proxyFlags) {
        // All requested bits must be enabled: flags 3 with enabled 1 gives false. Flags 0 always
        // gives true, so the default proxy is used.
        return (AdUtils.getEnabledFlags() & proxyFlags) == proxyFlags;
    }

}
