package app.paywall.core.response;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Asks the paywall service which authorizations a user holds. The answer is a JSON array, empty
 * when the user holds none.
 */
public class AuthorizationApi
{
    private static final String URL_TEMPLATE = "https://%s/tncms/webservice/v1/user/authorization/";

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void checkAuthorization(String appKey, String host, String username, String userId, JsonHttpResponseHandler callback)
    {
        RequestParams params = new RequestParams();
        params.put("app_key", appKey);
        params.put("username", username);
        params.put("user_id", userId);

        client.get(String.format(URL_TEMPLATE, host), params, callback);
    }
}
