/*
 * Front end for the paywall's API calls: it holds the base URL and the API account, builds a
 * LoginRequest for each login and runs it on an AsyncTask. The request blocks in doInBackground;
 * onPostExecute then turns the ApiResult into a ResultListener call on the main thread, reducing a
 * UserInfo to one display string.
 */
package si.garratia.paywall.townnews;

import android.os.AsyncTask;
import android.text.TextUtils;

public class TownNewsClient {
    private String baseUrl;
    private String username;
    private String password;

    public static final String TAG = "TownNewsPaywall";

    public static final String USER_PATH = "user";
    public static final String AUTHENTICATE_PATH = "authenticate";

    public TownNewsClient(String baseUrl, final String username, final String password) {
        // Ensures one trailing slash so request paths can be appended: "X" becomes "X/" and "X/"
        // stays; an empty or null base is kept as is.
        if (TextUtils.isEmpty(baseUrl) || baseUrl.endsWith("/")) {
            this.baseUrl = baseUrl;
        } else {
            this.baseUrl = baseUrl + "/";
        }
        this.username = username;
        this.password = password;
    }

    public void login(final String userUsername, final String userPassword, final ResultListener
            resultListener) {

        ApiRequest apiRequest = new LoginRequest(username,
                password,
                baseUrl,
                userUsername,
                userPassword);
        execute(apiRequest, resultListener);
    }

    private void execute(ApiRequest apiRequest, ResultListener resultListener) {
        RequestTask task = new RequestTask();
        task.setListener(resultListener);

        task.execute(apiRequest);
    }

    /**
     * A raw AsyncTask, so parameters arrive as Object and are cast back to ApiRequest.
     */
    private static class RequestTask extends AsyncTask {
        private ResultListener listener;

        @Override
        protected Object doInBackground(Object[] objects) {
            ApiRequest[] requests = new ApiRequest[objects.length];

            for (int i = 0; i < objects.length; i++) {
                requests[i] = (ApiRequest) objects[i];
            }
            return runRequest(requests);
        }

        public void setListener(final ResultListener listener) {
            this.listener = listener;
        }

        /**
         * Only the first request is run; execute passes exactly one.
         */
        protected ApiResult runRequest(ApiRequest... requests) {
            return requests[0].execute();
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((ApiResult) result);
        }

        /**
         * A UserInfo is reduced to a single display string, which is null if all three fields are
         * missing; other result types are passed through. Without a listener, nothing is
         * delivered.
         */
        protected void deliverResult(ApiResult result) {
            if (listener != null) {
                if (result instanceof ErrorResult) {
                    listener.onFailure((ErrorResult) result);
                } else if (result instanceof UserInfo) {
                    String userText = ((UserInfo) result).getScreenName();
                    final String username = ((UserInfo) result).getUsername();

                    // Fall back to the username, then the id, when no screen name is set
                    if (TextUtils.isEmpty(userText)) {
                        if (!TextUtils.isEmpty(username)) {
                            userText = username;
                        } else {
                            userText = ((UserInfo) result).getId();
                        }
                    }

                    listener.onSuccess(userText);
                } else {
                    listener.onSuccess(result);
                }
            }
        }
    }
}
