/*
 * Runs one blocking HTTP exchange over HttpURLConnection and turns its outcome into an ApiResult.
 * A subclass supplies the URL, headers, body and success parser, plus execute, which picks get or
 * post. send configures the connection in a fixed order, writes the body, reads the status code
 * and routes the stream to parseResponse or parseError. Every failure path, thrown or not, ends as
 * an ErrorResult, so callers never see an exception. Android forbids network calls on the main
 * thread, so execute is run from a background task such as TownNewsClient's.
 */
package si.garratia.paywall.townnews;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public abstract class ApiRequest {
    /**
     * Filled in by the subclass constructor, not here, and read by buildUrl.
     */
    protected String baseUrl;
    protected String username;
    protected String password;

    public ApiRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }

    protected ApiResult get() {
        return send(HttpMethod.GET);
    }

    protected ApiResult post() {
        return send(HttpMethod.POST);
    }

    /**
     * Order matters: headers and method must be set, and the body written, before getResponseCode,
     * because writing the body opens the connection and request properties can no longer change
     * after that.
     */
    private ApiResult send(HttpMethod method) {
        HttpURLConnection urlConnection = null;
        ApiResult result = null;

        try {
            URL url = new URL(buildUrl());
            urlConnection = (HttpURLConnection) url.openConnection();
            setHeaders(urlConnection);
            setMethod(urlConnection, method);
            writeBody(urlConnection, buildBody());

            final int responseCode = urlConnection.getResponseCode();
            // Status 400 through 500 inclusive is read as a JSON error body, and only 200 as
            // success; anything else, such as 204 or 302, becomes UNKNOWN.
            if (responseCode >= 400 && responseCode <= 500) {
                result = parseError(urlConnection.getErrorStream());
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                result = parseResponse(urlConnection.getInputStream());
            } else {
                result = new ErrorResult(ErrorResult.ErrorType.UNKNOWN);
            }
        } catch (Exception exception) {
            Log.e(TownNewsClient.TAG, "makeRequest exception: " + exception.getMessage());
            result = new ErrorResult(ErrorResult.ErrorType.UNKNOWN);
        } finally {
            // Disconnect runs on every path, including after an exception, to release the
            // connection.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * An empty or null body skips writing entirely, so no output stream is opened. The length is
     * counted in UTF-8 bytes, not characters: "é" counts as 2.
     */
    private void writeBody(HttpURLConnection urlConnection, final String body) throws IOException {
        if (!TextUtils.isEmpty(body)) {
            final byte[] bodyBytes = body.getBytes("UTF-8");
            urlConnection.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));

            DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
            outputStream.write(bodyBytes);
            outputStream.flush();
            outputStream.close();
        }
    }

    private void setMethod(HttpURLConnection urlConnection, final HttpMethod method) throws IOException {
        if (method == HttpMethod.GET) {
            setGetOptions(urlConnection);
        } else if (method == HttpMethod.POST) {
            setPostOptions(urlConnection);
        }
    }

    /**
     * Only POST gets the 7 second connect and read timeouts; doOutput must be true before
     * writeBody asks for the output stream.
     */
    private void setPostOptions(HttpURLConnection urlConnection) throws ProtocolException {
        urlConnection.setReadTimeout(7000);
        urlConnection.setConnectTimeout(7000);
        urlConnection.setRequestMethod(HttpMethod.POST.getMethodName());
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
    }

    private void setGetOptions(HttpURLConnection urlConnection) throws ProtocolException {
        urlConnection.setRequestMethod(HttpMethod.GET.getMethodName());
    }

    /**
     * Starts as EXTERNAL so a server-described error keeps that type; only the code, status and
     * message keys are copied, and others are skipped. If the body is not a JSON object of that
     * shape, the result is replaced by UNKNOWN with its preset message.
     */
    protected ErrorResult parseError(final InputStream errorStream) throws IOException {
        ErrorResult errorResult = new ErrorResult(ErrorResult.ErrorType.EXTERNAL);

        JsonReader jsonReader = new JsonReader(new InputStreamReader(errorStream, "UTF-8"));
        try {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();
                if (nextName.equals("code")) {
                    errorResult.setCode(jsonReader.nextInt());
                } else if (nextName.equals("status")) {
                    errorResult.setStatus(jsonReader.nextString());
                } else if (nextName.equals("message")) {
                    errorResult.setMessage(jsonReader.nextString());
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } catch (Exception exception) {
            Log.e(TownNewsClient.TAG, "parseError exception: " + exception.getMessage());

            errorResult = new ErrorResult(ErrorResult.ErrorType.UNKNOWN);
        } finally {
            jsonReader.close();
        }
        return errorResult;
    }

    protected abstract String buildUrl();

    protected abstract ApiResult parseResponse(InputStream inputStream) throws Exception;

    protected abstract void setHeaders(HttpURLConnection urlConnection);

    protected abstract String buildBody();

    /**
     * Entry point for callers; each implementation chooses get or post.
     */
    public abstract ApiResult execute();

    private enum HttpMethod {
        GET("GET"),
        POST("POST");

        private String methodName;

        HttpMethod(final String methodName) {
            this.methodName = methodName;
        }

        public String getMethodName() {
            return methodName;
        }
    }
}
