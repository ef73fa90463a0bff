/*
 * Posts a user name and password to a host's user authenticate endpoint on a background thread and
 * reports the parsed JSON object to a JsonHttpResponseHandler on the main thread. setCredentials
 * stores a Base64 partner:key string in a static field. Every later request sends that string as a
 * Basic Authorization header, so setCredentials must run before authenticate. Each call runs its
 * own AuthTask on the shared thread pool. doRequest records any failure in the task, and
 * onPostExecute turns it into onFailure or onSuccess.
 */
package app.paywall.request;

import android.os.AsyncTask;
import android.util.Base64;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.garrotor.droid.lockerroom.v2.http.BasicNameValuePair;
import com.garrotor.droid.lockerroom.v2.http.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AuthApi
{
    private static final String URL_TEMPLATE = "https://%s/tncms/webservice/v1/user/authenticate/";

    private static String credentials;

    public static void authenticate(String host, String user, String password, JsonHttpResponseHandler callback)
    {
        // Parameters are positional: doRequest reads index 0 as the URL, 1 as the user and 2 as
        // the password.
        new AuthTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildUrl(host), user, password);
    }

    public static void setCredentials(String partner, String authKey)
    {
        // NO_WRAP keeps the Base64 text on one line so it fits in a header value.
        credentials = new String(Base64.encode((partner + ":" + authKey).getBytes(), Base64.NO_WRAP));
    }

    private static String buildUrl(String host)
    {
        return String.format(URL_TEMPLATE, host);
    }

    private static class AuthTask extends AsyncTask<String, Void, JSONObject>
    {
        JsonHttpResponseHandler callback = null;
        /**
         * Set by doRequest on the worker thread and read by handleResponse on the main thread;
         * AsyncTask runs onPostExecute only after doInBackground has finished.
         */
        Throwable error = null;
        String errorResponse = "";

        public AuthTask(JsonHttpResponseHandler callback)
        {
            this.callback = callback;
        }

        @Override
        protected JSONObject doInBackground(String... params)
        {
            return doRequest(params);
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            handleResponse(result);
        }

        /**
         * Reports status 200 with null headers on success, or the failure recorded by doRequest
         * when the request or parsing failed.
         */
        protected void handleResponse(JSONObject result)
        {
            if (error != null)
            {
                callback.onFailure(-1, null, errorResponse, error);
                return;
            }
            callback.onSuccess(200, null, result);
        }

        protected JSONObject doRequest(String... params)
        {
            final String url = params[0];

            final List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
            pairs.add(new BasicNameValuePair(AuthParams.USER_PARAM, params[1]));
            pairs.add(new BasicNameValuePair(AuthParams.PASSWORD_PARAM, params[2]));

            List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
            // credentials is read when the request runs, so setCredentials must already have been
            // called.
            headers.add(new BasicNameValuePair("Authorization", "Basic " + credentials));

            JSONObject jsonObject = null;
            String response = "";

            try
            {
                HttpHelper.HttpParams httpParams = new HttpHelper.HttpParams();
                httpParams.readTimeout = 15000;
                httpParams.connectionTimeout = 15000;
                response = new HttpHelper(httpParams).httpPost(url, pairs, headers);
                // A body that is not a JSON object throws here, and the catch then keeps that body
                // as errorResponse.
                jsonObject = new JSONObject(response);
            }
            catch (Throwable e)
            {
                error = e;
                // The null check keeps errorResponse from ever being null.
                if (response != null)
                {
                    errorResponse = response;
                }
                else
                {
                    errorResponse = "";
                }
            }

            // Null on failure; handleResponse tests error first, so a null result never reaches
            // onSuccess.
            return jsonObject;
        }
    }

    public interface AuthParams
    {
        public static final String USER_PARAM = "user";
        public static final String PASSWORD_PARAM = "password";
        public static final String ALLOW_OPENID_PARAM = "allow_openid";
    }
}
