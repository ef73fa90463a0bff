package app.login;

import android.content.Context;
import android.net.Uri;
import android.widget.ProgressBar;

import com.a.a_2;
import com.a.b.b_2;
import com.a.b.c_2;

import org.json.JSONObject;

public class DefaultLoginProvider implements LoginProvider {

    private static final String VERIFY_URL_FORMAT = "http://authorize.publisher.example/api/accounts/verifyaccount?email=%s&password=%s";
    private static final String REGISTER_URL_DEFAULT = "http://www.publisher.example/accounts/register";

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
        a_2 client = new a_2(context);
        if (progressBar != null) client.a(progressBar);

        // Credentials are URL-encoded so that characters like '&' or '#' cannot alter the query
        client.a(String.format(verifyUrl, Uri.encode(username), Uri.encode(password)), JSONObject.class, new b_2<JSONObject>() {
            @Override
            public void a(String url, JSONObject json, c_2 apiResponse) {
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
