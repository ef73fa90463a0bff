/*
 * Checks credentials by passing username and password as request parameters to a fixed URL, then
 * calls onSuccess or onFailure depending on the JSON "Valid" field.
 */
package app.login;

import android.content.Context;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UrlLoginProvider implements LoginProvider {
    String loginUrl;
    String registerUrl;

    public UrlLoginProvider(String loginUrl, String registerUrl) {
        // The URL is required, but registerUrl may be null.
        if (loginUrl == null || loginUrl.length() == 0)
            throw new IllegalArgumentException("invalid login_url: " + loginUrl);

        this.loginUrl = loginUrl;
        this.registerUrl = registerUrl;
    }

    @Override
    public void login(Context context, String username, String password, final Runnable onSuccess, final Runnable onFailure, ProgressBar progressBar) {
        AQuery client = new AQuery(context);
        if (progressBar != null) client.progress(progressBar);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", username);
        params.put("password", password);

        client.ajax(loginUrl, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus apiResponse) {
                // A null reply, from a network or parse failure, is treated like "Valid" being
                // false or absent.
                if (json == null || !json.optBoolean("Valid"))
                    onFailure.run();
                else
                    onSuccess.run();
            }
        });
    }

    @Override
    public String getRegisterUrl(Context context) {
        // May be null, in which case ArticleAccessGate hides the register link.
        return registerUrl;
    }
}
