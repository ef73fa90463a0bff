package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.garrotor.advert.internal.AdRequestDecorator;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.location.LocationProxy;

import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the Verve SDK main API class. Clients should use this class to configure the Ad SDK.
 * This API can be used to configure the location and connection params as the same parameters will be used for every ad request.
 */
public class VerveAdApi {

    private final Context               context;
    private final AtomicLong            requestCounter = new AtomicLong();
    private final List<PendingRequest>  pendingRequests = new LinkedList<>();
    private final SharedPreferences     preferences;

    private String                      baseAdUrl;
    private Location                    location;
    private ConnectionHelper.ConnectionParams connectionParams = new ConnectionHelper.ConnectionParams();

    /**
     * Constructs a Verve SDK instance. Context is needed to do the initial configuration and to be able to execute the ad requests.
     * @param context the context used to configure the SDK
     */
    public VerveAdApi(Context context) {
        this.context = context;

        // request ids start from the current time
        requestCounter.set(System.currentTimeMillis());

        preferences = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);
    }

    /**
     * Gets the SDK configuration Shared Preferences instance.
     * @return Returns the SDK configuration Shared Preferences instance.
     */
    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Gets the base URL used to retrieve ads.
     * @return The base URL used to retrieve ads.
     */
    public String getBaseAdUrl() {
        return baseAdUrl;
    }
    /**
     * Sets the base URL used to retrieve ads.
     * @param baseAdUrl The base URL used to retrieve ads.
     */
    public void setBaseAdUrl(String baseAdUrl) {
        this.baseAdUrl = baseAdUrl;
    }

    /**
     * Checks whether the device is a tablet.
     * @return True if the device is a tablet.
     */
    public boolean isTablet() {
        return AdUtils.isTablet(context);
    }

    /**
     * Builds the ad URL for the given {@link AdRequest} and returns its query part.
     * @param adRequest The ad request configuration. Can contain details such as, ad size, location, etc.
     * @return The query part of the ad URL built from the {@link AdRequest}
     * @throws Exception Thrown when there's an error creating the correct URL values.
     */
    public String getInlineAdUriQuery(AdRequest adRequest) throws Exception {

        // The decorator runs before location and inline are set, and the id is taken last.
        new AdRequestDecorator().decorate(adRequest, preferences);

        // extract location from the phone:
        boolean hasLocation = applyLocation(adRequest);

        if (!hasLocation) {
            Location location = LocationProxy.getLastLocation(context);
            if (location != null) {
                adRequest.setLocation(location);
            }
        }
        adRequest.setInline(true);
        ensureConnectionParams();


        String baseAdUrl = getBaseAdUrl();
        // The inline query uses up a request id just as a real request does.
        String id = String.valueOf(requestCounter.incrementAndGet());


        URLConnection connection = adRequest.openConnection(baseAdUrl, id, connectionParams, context);

        return connection.getURL().getQuery();
    }

    private boolean isSdkCreated() {
        boolean sdkObjectCreated = false;

        // instance() throwing is taken to mean the SDK object was never created.
        try {
            VerveAdSDK.instance();

            sdkObjectCreated = true;

        } catch (Exception e) {
            AdUtils.showMissingSdkError(context);

            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one.
            Handler handler = new Handler();

            // The error is shown first. The throw runs 2000 ms later on that Looper's thread,
            // ending the app rather than failing silently.
            handler.postDelayed(new Runnable() {
                public void run() {
                    throw new IllegalStateException("VerveAdSDK Object not created! Please implement Step 5 in our Getting Started Guide. https://sdk-docs.example/wiki/Getting-Started#step-5-create-the-sdk-object");
                }
            }, 2000);
        }

        return sdkObjectCreated;
    }

    void loadAd(final AdRequest adRequest, final AdListener adListener) {
        // Without the SDK the request is dropped and the listener is never called.
        if (!isSdkCreated()) {
            return;
        }

        // make sure that connection params are set
        ensureConnectionParams();
        // extract location from the phone:
        boolean hasLocation = applyLocation(adRequest);

        if (!hasLocation) {
            Location location = LocationProxy.getLastLocation(context);
            if (location != null) {
                adRequest.setLocation(location);
            }
        }

        executeAdRequest(adRequest, adListener);
    }

    public Location getLocation() {
        return LocationProxy.getLastLocation(context);
    }

    private void executeAdRequest(final AdRequest request, final AdListener adListener) {
        String baseAdUrl = getBaseAdUrl();
        String id = String.valueOf(requestCounter.incrementAndGet());
        // wrap callback in order to remove it from the list of pending requests
        PendingRequestListener listener = new PendingRequestListener(request, adListener);
        AdRequestTask adRequestTask = new AdRequestTask(baseAdUrl, id, listener, context, preferences);

        adRequestTask.setConnectionParams(connectionParams);
        // The entry is recorded before execution so cancelRequest can reach it immediately.
        pendingRequests.add(new PendingRequest(request, adRequestTask));

        // execute request:
        try {
            adRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } catch (Throwable e) {
            // Errors thrown while starting the task go straight to the caller's listener, not
            // through the wrapper.
            removePendingRequest(request);
            adListener.onAdError(new AdError(AdError.Error.NETWORK_ERROR, e));
        }
    }

    private boolean applyLocation(AdRequest request) {
        if (request.getLocation() == null && location != null) {
            request.setLocation(location);
        }

        return request.getLocation() != null;
    }

    /**
     * Send a non-blocking tracking request for a banner ad.
     * @param url The base tracking URL; query parameters of the base ad URL are merged into it
     * @param adRequest The ad request holding the relevant data for this ad such as, size, location, etc.
     * @param adSize The Ad Size for the banner ad that's been displayed
     */
    public void sendTrackingBeacon(String url, AdRequest adRequest, AdSize adSize) {
        // This changes the caller's AdRequest. Its size and interstitial flag stay set after the
        // call.
        adRequest.setAdSize(adSize);
        adRequest.setInterstitial(false);
        appendQueryParams(url, adRequest);
    }

    /**
     * Send a non-blocking tracking request for an interstitial ad.
     * @param url The base tracking URL; query parameters of the base ad URL are merged into it
     * @param adRequest The ad request holding the relevant data for this ad such as, size, location, etc.
     * @param adSize The Ad Size for the interstitial ad that's been displayed
     */
    public void sendTrackingBeacon(String url, AdRequest adRequest, FullscreenAdSize adSize) {
        adRequest.setFullscreenSize(adSize);
        adRequest.setInterstitial(true);
        appendQueryParams(url, adRequest);
    }

    private void appendQueryParams(String url, AdRequest adRequest) {
        String query;
        String adUrl;
        String name;
        String value;

        ensureConnectionParams();

        adUrl = baseAdUrl;
        Uri uri = Uri.parse(adUrl);
        // Non-empty values from the base ad URL override a parameter of the same name in the
        // tracking URL. Names the tracking URL lacks are appended with '?' or '&' as needed. Empty
        // base values are ignored.
        for (String key: getQueryParameterNames(uri)) {
            name = key;
            value = uri.getQueryParameter(name);
            if (value != null && value.length() > 0) {
                if (url.contains("?" + name + "=") || url.contains("&" + name + "=")) {
                    url = url.replaceAll("([?&]" + Pattern.quote(name) + "=)[^?&]*", "$1" + Matcher.quoteReplacement(Uri.encode(value)));
                } else {
                    query = url.contains("?") ? "&" : "?";
                    url += query + name + "=" + Uri.encode(value);
                }
            }
        }

        // extract location from the phone:
        boolean hasLocation = applyLocation(adRequest);

        if (!hasLocation) {
            Location lastLocation = LocationProxy.getLastLocation(context);
            if (lastLocation != null) {
                adRequest.setLocation(lastLocation);
            }
        }

        executeTrackingBeacon(url, adRequest);
    }

    private void executeTrackingBeacon(String url, AdRequest request) {
        String id = String.valueOf(requestCounter.incrementAndGet());
        AdRequestTask2 trackingTask = new AdRequestTask2(url, id, context, preferences);

        trackingTask.setConnectionParams(connectionParams);

        // Tracking is fire-and-forget. Failures to start are swallowed and no callback exists.
        try {
            trackingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } catch (Throwable e) {
            // hide any possible errors
        }
    }

    /**
     * Returns each distinct decoded parameter name once, in first-seen order. For "a=1&b&c=3" the
     * result is {a, b, c}. A null query gives an empty set, but an empty query gives one empty
     * name. Opaque URIs such as "mailto:x" throw.
     */
    private static Set<String> getQueryParameterNames(Uri u) {
        if (u.isOpaque()) {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        } else {
            String query = u.getEncodedQuery();
            if (query == null) {
                return Collections.emptySet();
            } else {
                Set<String> names = new LinkedHashSet<>();
                int i = 0;

                do {
                    int index = query.indexOf('&', i);
                    int end = index == -1 ? query.length() : index;
                    int separator = query.indexOf('=', i);
                    // An '=' found past the next '&' belongs to a later pair, so a bare name like
                    // "b" in "b&c=3" ends at the '&'.
                    if (separator > end || separator == -1) {
                        separator = end;
                    }

                    String name = query.substring(i, separator);
                    names.add(Uri.decode(name));
                    // Stepping past the '&' means a trailing '&' ends the loop without adding an
                    // empty name.
                    i = end + 1;
                } while (i < query.length());

                return Collections.unmodifiableSet(names);
            }
        }
    }

    private void ensureConnectionParams() {
        // A null set through setConnectionParams does not last: the next ad request, inline query
        // or tracking beacon replaces it with fresh params whose proxyFlags is 4.
        // getConnectionParams can then return non-null.
        if (connectionParams == null) {
            connectionParams = new ConnectionHelper.ConnectionParams();
            connectionParams.proxyFlags = 4;
        }
    }

    /**
     * Sets the current device location to be included into ad requests.
     * @param location The current location of the user
     */
    public void setLocation(Location location) {

        this.location = AdUtils.sanitizeLocation(location);
    }

    /**
     * Returns the connection parameters such as port, user name, password, server name, etc. null if a regular HTTP connection is used
     * @return The connection parameters such as port, user name, password, server name, etc. null if a regular HTTP connection is used
     */
    public ConnectionHelper.ConnectionParams getConnectionParams() {

        return connectionParams;
    }

    /**
     * Sets the connection parameters such as port, user name, password, server name, etc. Pass null if a regular HTTP connection should be used
     * @param connectionParams connection parameters such as port, user name, password, server name, etc. Pass null if a regular HTTP connection should be used
     */
    public void setConnectionParams(ConnectionHelper.ConnectionParams connectionParams) {

        this.connectionParams = connectionParams;
    }

    /**
     * Cancels the pending request for the given {@link AdRequest} and removes it from the pending list.
     * @param adRequest The original ad request to cancel
     */
    void cancelRequest(AdRequest adRequest) {
        boolean found = false;
        // Matches by identity, not equals, and removes only the first match.
        for (PendingRequest pendingRequest: pendingRequests) {
            if (pendingRequest.request == adRequest) {
                pendingRequests.remove(pendingRequest);
                try {
                    pendingRequest.task.cancelRequest(true);
                } catch (Exception e) {
                    // do nothing
                }
                found = true;
                // The break is required. Continuing the for-each after remove() would throw
                // ConcurrentModificationException.
                break;
            }
        }
    }

    private void removePendingRequest(AdRequest request) {
        for (PendingRequest pendingRequest: pendingRequests) {
            if (pendingRequest.request == request) {
                pendingRequests.remove(pendingRequest);
                // The break is required here for the same reason as in cancelRequest.
                break;
            }
        }
    }

    private class PendingRequestListener implements AdListener {
        private final AdRequest request;
        private final AdListener listener;

        PendingRequestListener(AdRequest request, AdListener listener) {
            this.request = request;
            this.listener = listener;
        }

        @Override
        public void onAdLoaded(AdResponse adResponse) {
            removePendingRequest(request);
            listener.onAdLoaded(adResponse);
        }

        @Override
        public void onAdError(AdError adError) {
            removePendingRequest(request);
            listener.onAdError(adError);
        }

        @Override
        public void onNoAdReturned(AdResponse adResponse) {
            removePendingRequest(request);
            listener.onNoAdReturned(adResponse);
        }

        @Override
        public void onAdPageFinished() {
        }
    }

    /**
     * Pairs a request with its task so the task can be cancelled given only the request.
     */
    private static class PendingRequest {
        public final AdRequest      request;
        public final AdRequestTask  task;

        PendingRequest(AdRequest request, AdRequestTask task) {
            this.request = request;
            this.task = task;
        }
    }
}
