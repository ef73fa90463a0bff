/*
 * Holds one user's login state and keeps the logged-in user id in the app's default
 * SharedPreferences, so it persists across instances. Two asynchronous calls work on that state.
 * login posts credentials through AuthApi to loginHost, parses the reply into a UserProfile and
 * saves its id. authenticate checks the stored id with AuthorizationApi and answers with an
 * AuthResponse. Both calls wrap the caller's ResponseCallback in a JsonHttpResponseHandler
 * subclass, whose failure overloads each report a null result with the throwable. An empty stored
 * id means logged out.
 */
package app.paywall2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import app.paywall.request.AuthApi;
import app.paywall.request.UserProfile;
import app.paywall.response.AuthResponse;
import app.paywall.core.response.AuthorizationApi;

public class UserSession
{
    private static final String USER_ID_PREF_KEY = "userID";

    private Context context;
    private String loginHost;
    private String appKey;
    private String host;
    private String username;
    private SessionStore store;

    public UserSession(Context context, String appKey, String host, String username, String loginHost, String partnerName, String partnerAuthKey)
    {
        this.context = context;
        this.loginHost = loginHost;
        this.appKey = appKey;
        this.host = host;
        this.username = username;
        this.store = new SessionStore();

        // AuthApi keeps these credentials in a static field, so the most recently constructed
        // UserSession sets them for every session.
        AuthApi.setCredentials(partnerName, partnerAuthKey);
    }

    public void authenticate(ResponseCallback<AuthResponse> callback)
    {
        String userId = store.getUserId();

        // With no stored id the callback runs immediately, before authenticate returns, answering
        // not authorized without any request.
        if (userId.equals(""))
        {
            callback.onResponse(this, new AuthResponse(false), null);
        }
        else
        {
            AuthorizationApi.checkAuthorization(appKey, host, username, userId, new AuthCallback(callback));
        }
    }

    public void login(String user, String password, ResponseCallback<UserProfile> callback)
    {
        // Login goes to loginHost, while authorization checks use host.
        AuthApi.authenticate(loginHost, user, password, new UserInfoCallback(callback));
    }

    public void logout()
    {
        // Only the local id is cleared; nothing is sent to a server.
        store.clearUserId();
    }

    public String getUserId()
    {
        return store.getUserId();
    }

    public boolean isLoggedIn()
    {
        String userID = store.getUserId();

        return !userID.equals("");
    }

    private class SessionStore
    {
        SharedPreferences prefs;

        public SessionStore()
        {
            this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        public void saveUserId(String userId)
        {
            // apply writes to disk in the background but updates the in-memory value at once, so a
            // following getUserId sees the new id.
            prefs.edit().putString(USER_ID_PREF_KEY, userId).apply();
        }

        public String getUserId()
        {
            return prefs.getString(USER_ID_PREF_KEY, "");
        }

        public void clearUserId()
        {
            prefs.edit().putString(USER_ID_PREF_KEY, "").apply();
        }
    }

    private abstract class JsonResponseHandler<T> extends JsonHttpResponseHandler
    {
        protected ResponseCallback<T> callback;

        public JsonResponseHandler(ResponseCallback<T> callback, Class<T> type)
        {
            this.callback = callback;
        }

        /**
         * All three failure forms pass a null response with the throwable; AuthApi reports its
         * failures through the String form.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error)
        {
            callback.onResponse(UserSession.this, null, throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray error)
        {
            callback.onResponse(UserSession.this, null, throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable)
        {
            callback.onResponse(UserSession.this, null, throwable);
        }
    }

    private class AuthCallback extends JsonResponseHandler<AuthResponse>
    {
        public AuthCallback(ResponseCallback<AuthResponse> callback)
        {
            super(callback, AuthResponse.class);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray array)
        {
            AuthResponse response;

            // An empty reply, e.g. [], also clears the stored id, so later authenticate calls
            // answer false without a request.
            if (array == null || array.length() <= 0)
            {
                response = new AuthResponse(false);
                logout();
            }
            else
            {
                // The elements are not inspected; any non-empty array counts as authorized.
                response = new AuthResponse(true);
            }

            if (callback != null)
            {
                callback.onResponse(UserSession.this, response, null);
            }
        }
    }

    private class UserInfoCallback extends JsonResponseHandler<UserProfile>
    {
        public UserInfoCallback(ResponseCallback<UserProfile> callback)
        {
            super(callback, UserProfile.class);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject object)
        {
            UserProfile response = null;

            // A null object yields a null profile, which PaywallPresenter treats as a failed login
            // with no message.
            if (object != null)
            {
                response = new UserProfile();
                response.parse(object);

                // For a reply without an id this passes null, and putString with null removes the
                // key, so the stored id then reads as empty.
                store.saveUserId(response.getUserId());
            }

            if (callback != null)
            {
                callback.onResponse(UserSession.this, response, null);
            }
        }
    }
}
