package com.garrotor.droid.lockerroom.v2.http;

import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

import app.paywall.PersistentCookieStore;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class HttpHelper {

    /**
     * 0x8000 = 32768 chars, the read buffer for response bodies.
     */
    public static final int BUFFER_SIZE = 0x8000;
    private static final String PARAM_SEPARATOR = "&";
    private static final String KEY_VALUE_SEPARATOR = "=";
    /**
     * 10 seconds; HttpParams uses it for both the connect and read timeouts by default.
     */
    public static final int CONNECT_TIMEOUT = 10 * 1000;

    public static final String TAG = HttpHelper.class.toString();

    private CookieManager cookieManager;

    public static class HttpParams {
        public int connectionTimeout = CONNECT_TIMEOUT;
        public int readTimeout = CONNECT_TIMEOUT;
        public boolean followRedirects = true;
        public CookiePolicy cookiePolicy = CookiePolicy.ACCEPT_ALL;
    }

    public enum HTTP_METHOD{
        PUT("PUT"),
        POST("POST"),
        GET("GET");

        private String methodName = "";

        HTTP_METHOD(String httpVerb){
            methodName = httpVerb;
        }

        public String toString(){
            return methodName.toString();
        }
    }

    private HttpParams params = new HttpParams();

    public HttpHelper(){
    }

    public HttpHelper(HttpParams params){
        this.params = params;
    }

    /**
     * Every request creates a new CookieManager and installs it as the process-wide default, so it
     * also applies to other HttpURLConnection users in the process.
     */
    private void applyConnectionSettings(HttpURLConnection connection) {
        cookieManager = new CookieManager(new PersistentCookieStore(VerveApplication.getInstance().getApplicationContext()), params.cookiePolicy);
        CookieHandler.setDefault(cookieManager);

        connection.setReadTimeout(params.readTimeout);
        connection.setConnectTimeout(params.connectionTimeout);
        connection.setInstanceFollowRedirects(params.followRedirects);
    }

    /**
     * Does a httpPost to a url.
     *
     * @param url - The url.
     * @param params - the body parameters
     * @throws IOException
     * @return - returns a String that holds the contents of returned webpage
     *           returns null on failure
     */
    public String httpPost(String url, List<BasicNameValuePair> params) throws IOException {
        return executePost(url, params, null);
    }

    /**
     * Does a httpPost to a url.
     *
     * @param url - The url.
     * @param params - the body parameters
     * @param header - the HTTP header
     * @throws IOException
     * @return - returns a String that holds the contents of returned webpage
     *           returns null on failure
     */
    public String httpPost(String url, List<BasicNameValuePair> params, List<BasicNameValuePair> header) throws IOException {
        return executePost(url, params, header);
    }

    /**
     * Must run after configureMethod(), because that call creates cookieManager.
     */
    private void attachCookiesAndConnect(HttpURLConnection conn) throws IOException, URISyntaxException {
        getCookieManager().get(conn.getURL().toURI(), conn.getHeaderFields());
        conn.connect();
    }

    /**
     * Format the specified parameters in a string.
     *
     * @param parameters the key/value pairs to be formatted.
     */
    public static String formatParams(List<? extends BasicNameValuePair> parameters, String charset) {
        StringBuilder formatted = new StringBuilder();
        for (BasicNameValuePair param : parameters) {
            String key = urlEncode(param.getName(), charset);
            String value = param.getValue();
            if (value != null) {
                value = urlEncode(value, charset);
            } else {
                value = "";
            }
            if (formatted.length() > 0) {
                formatted.append(PARAM_SEPARATOR);
            }
            formatted.append(key).append(KEY_VALUE_SEPARATOR).append(value);
        }
        return formatted.toString();
    }

    private static String urlEncode(String input, String charset) {
        try {
            return URLEncoder.encode(input, charset != null ? charset : "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * POST must enable output so writePostParams() can open the request body; GET and PUT only set
     * the verb.
     */
    private void configureMethod(HttpURLConnection httpURLConnection, HTTP_METHOD protocol) throws ProtocolException {
        if (null == httpURLConnection) {
            throw new NullPointerException("httpURLConnection was null");
        }
        applyConnectionSettings(httpURLConnection);

        switch (protocol) {
            case GET:
                httpURLConnection.setRequestMethod(protocol.toString());
                break;
            case POST:
                httpURLConnection.setRequestMethod(protocol.toString());
                httpURLConnection.setDoOutput(true);
                break;
            case PUT:
                httpURLConnection.setRequestMethod(protocol.toString());
                break;
            default:
                throw new ProtocolException("Invalid protocol for httpUrlConnection: " + protocol.toString());
        }
    }

    private void applyHeaders(HttpURLConnection httpURLConnection, List<BasicNameValuePair> headers) {
        if (headers != null && !headers.isEmpty()) {
            for (BasicNameValuePair oneHeader : headers) {
                httpURLConnection.setRequestProperty(oneHeader.getName(), oneHeader.getValue());
            }
        }
    }

    /**
     * A null or empty list writes no body. The encoded body is also logged at debug level.
     */
    private void writePostParams(HttpURLConnection httpURLConnection, List<BasicNameValuePair> postParams) throws IOException {
        if (postParams != null && !postParams.isEmpty()) {
            String urlParameters = buildPostBody(postParams);
            DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
            Logger.logDebug("Post parameters: " + urlParameters);
        }
    }

    /**
     * cookieManager is only set once a request has been configured; before that this call has no
     * manager to read.
     */
    public CookieStore getCookieStore() {
        return cookieManager.getCookieStore();
    }

    private CookieManager getCookieManager() {
        return cookieManager;
    }

    /**
     * Does a HTTP GET to the url.
     *
     * @param url - The complete URL with query string.
     * @throws IOException
     * @return - returns a String that holds the contents of returned webpage
     *           returns null on failure
     */
    public String httpGet(String url) throws IOException {
       return executeGet(url, null, null);
    }

    /**
     * Does a HTTP GET to the url.
     *
     * @param url - The URL without the query string.
     * @param getParams - the query parameters
     * @throws IOException
     * @return - returns a String that holds the contents of returned webpage
     *           returns null on failure
     */
    public String httpGet(String url, List<BasicNameValuePair> getParams) throws IOException {
        return executeGet(url, getParams, null);
    }

    /**
     * Does a HTTP GET to the url.
     *
     * @param url - The URL without the query string.
     * @param getParams - the query parameters
     * @param header - the HTTP header
     * @throws IOException
     * @return - returns a String that holds the contents of returned webpage
     *           returns null on failure
     */
    public String httpGet(String url, List<BasicNameValuePair> getParams, List<BasicNameValuePair> header) throws IOException {
        return executeGet(url, getParams, header);
    }

    /**
     * Does a HTTP GET to the url.
     *
     * @param url - The URL without the query string.
     * @return - returns a String that holds the contents of returned webpage
     *           returns null on failure
     */
    private String executeGet(String url, List<BasicNameValuePair> getParams, List<BasicNameValuePair> header) {
        HttpURLConnection httpURLConnection = null;
        String responseJSON = null;
        // With null getParams the URL is used as given; a non-null list, even an empty one,
        // appends "?" and the encoded pairs.
        String requestUrl = getParams == null ? url : url + "?" + formatParams(getParams, "utf-8");

        Logger.logDebug("Opening HTTP GET to " + requestUrl);
        try {
            URL getUrl = new URL(requestUrl);
            httpURLConnection = (HttpURLConnection) getUrl.openConnection();
            configureMethod(httpURLConnection, HTTP_METHOD.GET);
            applyHeaders(httpURLConnection, header);
            attachCookiesAndConnect(httpURLConnection);

            InputStream inputStream = httpURLConnection.getInputStream();
            // Network, status and URI errors are logged and end in a null return instead of an
            // exception. The connection is always disconnected in finally.
            responseJSON = readResponse(httpURLConnection.getResponseCode(), inputStream, url);
        } catch (NullPointerException e) {
            Logger.logDebug("doHttpGet: " + e.getMessage());
        } catch (IOException exception) {
            Logger.logDebug("doHttpGet: " + exception.getMessage());
        } catch (URISyntaxException exception) {
            Logger.logDebug("doHttpGet: " + exception.getMessage());
        } finally {
            if (null != httpURLConnection) {
                httpURLConnection.disconnect();
                httpURLConnection = null;
            }
        }
        return responseJSON;
    }

    /**
     * Does a HTTP POST to the url.
     *
     * @param url - The url.
     * @param bodyParams - the body parameters
     * @param header - the HTTP header
     * @return - returns a String that holds the contents of returned webpage
     *           returns null on failure
     */
    private String executePost(String url, List<BasicNameValuePair> bodyParams, List<BasicNameValuePair> header) {
        HttpURLConnection httpURLConnection = null;
        String responseJSON = null;

        Logger.logDebug("Opening HTTP POST to " + url);

        try {
            URL postUrl = new URL(url);
            httpURLConnection = (HttpURLConnection) postUrl.openConnection();
            configureMethod(httpURLConnection, HTTP_METHOD.POST);
            // Headers go on before the body is written: writing the body connects.
            applyHeaders(httpURLConnection, header);
            writePostParams(httpURLConnection, bodyParams);
            attachCookiesAndConnect(httpURLConnection);

            Logger.logDebug("Sending 'POST' request to URL : " + postUrl);
            Logger.logDebug("Response Code : " + httpURLConnection.getResponseCode());

            InputStream inputStream = httpURLConnection.getInputStream();
            // As with GET, any caught failure leaves responseJSON null.
            responseJSON = readResponse(httpURLConnection.getResponseCode(), inputStream, url);
        } catch (NullPointerException e) {
            Logger.logDebug("doHttpPost: " + e.getMessage());
        } catch (URISyntaxException exception) {
            Logger.logDebug("doHttpPost: " + exception.getMessage());
        } catch (IOException exception) {
            Logger.logDebug("doHttpPost: " + exception.getMessage());
        } finally {
            if (null != httpURLConnection) {
                httpURLConnection.disconnect();
                httpURLConnection = null;
            }
        }
        return responseJSON;
    }

    private String readResponse(int responseCode, InputStream inputStream, String url)
            throws IOException {
        // Only 200–299 counts as success; any other code becomes an IOException, which the callers
        // turn into null.
        if ((responseCode < 200) || (responseCode > 299)) {
            //error
            throw new IOException("Status code " + responseCode + " from " + url);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream), BUFFER_SIZE);
        String inputLine;
        StringBuilder response = new StringBuilder();

        // readLine() drops line breaks, so a body of "a\nb" is returned as "ab".
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        return response.toString();
    }

    /**
     * Same layout as formatParams() but always UTF-8; e.g. [q="a&b"] gives "q=a%26b".
     */
    private String buildPostBody(List<BasicNameValuePair> bodyParam) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (BasicNameValuePair param : bodyParam) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(param.getName(), "UTF-8"));
            result.append("=");
            String paramValue = param.getValue() == null ? "" : param.getValue();
            result.append(URLEncoder.encode(paramValue, "UTF-8"));
        }
        return result.toString();
    }
}
