package si.garratia.inuit.android.cache;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import si.garratia.inuit.android.util.HeaderedValue;

/**
 * Request handlers get the result of a request from the cache or the network.
 * 
 * @param <TRequest>
 *            The request type this handler is set up to process.
 * @param <TOptions>
 *            The options used by the handler while processing a request.
 * @param <TResult>
 *            The type of result expected after parsing from the given InputStream.
 */
abstract class BaseRequestHandler<TRequest extends BaseRequest2<?, ?>, TOptions extends RequestOptions, TResult> {
    protected static final String TAG = "BaseRequestHandler";

    /**
     * The disk cache. It is allowed to be null.
     */
    protected final FileStorage diskCache;

    /**
     * Requests are matched by reference, not equals or hashCode. Access is guarded by
     * synchronizing on the map itself.
     */
    protected Map<TRequest, TOptions> activeRequests = new IdentityHashMap<TRequest, TOptions>();

    /**
     * Creates a handler which uses the given disk cache, which may be null.
     */
    public BaseRequestHandler(FileStorage diskCache) {
        this.diskCache = diskCache;
    }

    /**
     * Terminates an ongoing request. If the request has an open connection and its cacheable flag is set, the
     * connection is disconnected.
     */
    public void cancel(TRequest request) {
        // Removing the entry here is how process later learns that the request was cancelled.
        RequestOptions options;
        synchronized (activeRequests) {
            options = activeRequests.remove(request);
            if (options != null) {
                boolean cacheable = request.getCacheable();
                // fetchResult stores the connection under the same options lock, so a connection
                // that is already set is seen here.
                synchronized (options) {
                    this.configureOptions((TOptions) options);
                    // The disconnect runs on its own thread so the cancelling thread does not wait
                    // on network I/O.
                    if (options.connection != null && cacheable) {
                        // disconnect on a separate thread
                        new Thread(new DisconnectTask(options.connection)).start();
                    }
                }
            }
        }
    }

    protected void configureOptions(TOptions options) {
        // NOOP
    }
    
    protected HeaderedValue<File> getCachedFile(String url) throws IOException {
        if (this.diskCache == null) {
            return null;
        }
        return this.diskCache.get(url);
    }

    /**
     * Loads the result of the given request.
     * 
     * @return The loaded result.
     * @throws Exception
     *             If loading fails.
     */
    public HeaderedValue<TResult> process(TRequest request) throws Exception {
        HeaderedValue<TResult> result = null;

        try {
            // create the options to be used during the loading
            TOptions options = createOptions();

            // register the options so that the request can be cancelled
            synchronized (activeRequests) {
                this.activeRequests.put(request, options);
            }

            // load the image either from memory cache, from disk or retrieve it from the network
            result = decodeRequest(request, options);

            Log.d(TAG, "Result from processing request: " + result);
        } finally {
            // this request is no longer needed since it has finished either with success or error
            boolean cancelledActive;

            // cancelledActive indicates whether the request has been
            // cancelled by a call to cancel
            synchronized (activeRequests) {
                // A null removal means cancel() already took the entry; any exception from loading
                // still propagates after this cleanup.
                cancelledActive = activeRequests.remove(request) == null;
            }

            if (cancelledActive) {
                Log.d(TAG, "Executing request was cancled.");
            }
        }

        return result;
    }

    /**
     * Retrieves the result from the url of the given request and parses it using the given options.
     * 
     * @param request
     *            The request whose result is processed.
     * @param options
     *            The options used to configure the handler.
     * @return The result found online under the given Url, or null.
     */
    protected HeaderedValue<TResult> fetchResult(TRequest request, TOptions options) throws Exception {
        boolean shouldProceed = true;

        // The cast assumes an http or https url; other schemes fail with ClassCastException.
        HttpURLConnection conn = (HttpURLConnection) request.openConnection();
        synchronized (options) {
            configureConnection(conn, options);
        }

        conn.setInstanceFollowRedirects(true);
        HeaderedValue<TResult> result = null;
        try {
            conn.connect();

            // Checked after connecting but before the body is read, so an inactive request skips
            // the download and returns null without checkResult.
            shouldProceed = shouldProcess(request);
            if (!shouldProceed) {
                return null;
            }

            // allow interested parties to act based on the headers returned from the server
            Map<String, List<String>> httpHeaders = conn.getHeaderFields();

            // The stream is buffered in 8192-byte chunks.
            BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream(), RequestConstants.BUFFER_SIZE);
            try {
                result = decodeStream(request, options, inputStream, httpHeaders);
            } finally {
                inputStream.close();
            }

            // A null result from decodeStream means the result is dropped, so checkResult does not
            // run.
            if (result == null) {
                return null;
            }
        } finally {
            // Disconnects even on failure; a DisconnectTask from cancel may disconnect the same
            // connection concurrently.
            conn.disconnect();
        }

        // Runs after the connection is closed; the default throws when the value is null.
        checkResult(request, result);
        return result;
    }
    
    protected void checkResult(TRequest request, HeaderedValue<TResult> result) {
        if (result.getValue() == null) {
            throw new IllegalArgumentException("Could not decode: url");
        }
    }

    /**
     * Storing the connection in the options is what lets cancel() disconnect it, so overrides must
     * keep this assignment.
     */
    protected void configureConnection(HttpURLConnection conn, TOptions options) {
        options.connection = conn;
    }

    /**
     * Called from within the loading operation before retrieving data from the connection.
     */
    protected boolean shouldProcess(TRequest request) {
        // By default, requests that are cancelled or whose owner was collected are not downloaded.
        return request.isActive();
    }

    /**
     * Creates the options used while processing a request.
     */
    protected abstract TOptions createOptions();

    /**
     * Parses the given input stream based on the obtained options and returns the parsed value.
     */
    protected abstract HeaderedValue<TResult> decodeStream(TRequest request, TOptions options,
            InputStream inputStream, Map<String, List<String>> httpHeaders) throws IOException;

    protected abstract HeaderedValue<TResult> decodeRequest(TRequest request, TOptions options) throws Exception;

    /**
     * Used for cancelling an HTTP connection in a thread separate from the one used to load the HTTP data.
     */
    private static class DisconnectTask implements Runnable {
        private HttpURLConnection connection;

        public DisconnectTask(HttpURLConnection connection) {
            this.connection = connection;
        }

        @Override
        public void run() {
            connection.disconnect();
        }
    }
}
