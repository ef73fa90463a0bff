package app.login;

import android.content.Context;
import android.widget.ProgressBar;

import com.a.a_2;
import com.a.b.b_2;
import com.a.b.c_2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UrlLoginProvider implements LoginProvider {
    String loginUrl;
    String registerUrl;

    public UrlLoginProvider(String loginUrl, String registerUrl) {
        if (loginUrl == null || loginUrl.length() == 0)
            throw new IllegalArgumentException("invalid login_url: " + loginUrl);

        this.loginUrl = loginUrl;
        this.registerUrl = registerUrl;
    }

    @Override
    public void login(Context context, String username, String password, final Runnable onSuccess, final Runnable onFailure, ProgressBar progressBar) {
        a_2 client = new a_2(context);
        if (progressBar != null) client.a(progressBar);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", username);
        params.put("password", password);

        client.a(loginUrl, params, JSONObject.class, new b_2<JSONObject>() {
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
