/*
 * Checks credentials by requesting a URL template that carries the email and password as query
 * parameters. It reports the result through the caller's callbacks, based on the "Valid" field of
 * the JSON reply.
 */
package app.login;

import android.content.Context;
import android.net.Uri;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;

public class DefaultLoginProvider implements LoginProvider {

    private static final String VERIFY_URL_FORMAT = "https://authorize.publisher.example/api/accounts/verifyaccount?email=%s&password=%s";
    private static final String REGISTER_URL_DEFAULT = "http://www.publisher.example/accounts/register";

    /**
     * Both constructors overwrite this, so it always ends up holding a format string with two %s
     * slots.
     */
    String verifyUrl = "";
    String registerUrl;

    public DefaultLoginProvider() {
        verifyUrl = VERIFY_URL_FORMAT;
        registerUrl = REGISTER_URL_DEFAULT;
    }

    public DefaultLoginProvider(String loginUrl, String registerUrl) {
        if (loginUrl == null || loginUrl.length() == 0)
            throw new IllegalArgumentException("invalid login_url: " + loginUrl);

       this.verifyUrl = loginUrl + (loginUrl.contains("?") ? "&email=%s&password=%s" : "?email=%s&password=%s");
        this.registerUrl = registerUrl;
    }

    @Override
    public void login(Context context, String username, String password, final Runnable onSuccess, final Runnable onFailure, ProgressBar progressBar) {
        AQuery client = new AQuery(context);
        if (progressBar != null) client.progress(progressBar);

        // Credentials are URL-encoded so that characters like '&' or '#' cannot alter the query
        client.ajax(String.format(verifyUrl, Uri.encode(username), Uri.encode(password)), JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus apiResponse) {
                // A null result, a missing "Valid" field or a false one all count as failure.
                if (json == null || !json.optBoolean("Valid"))
                    onFailure.run();
                else
                    onSuccess.run();
            }
        });
    }

    @Override
    public String getRegisterUrl(Context context) {
        return registerUrl;
    }
}
