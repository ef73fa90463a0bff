package si.garratia.inuit.android.cache;

import java.net.HttpURLConnection;

/**
 * Options used by a request handler on each fetch operation.
 */
class RequestOptions {
    /**
     * The connection under which the result is being downloaded. It is disconnected when the request is cancelled.
     */
    public HttpURLConnection connection;
}
