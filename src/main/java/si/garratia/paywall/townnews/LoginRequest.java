/*
 * Builds the authenticate call: a POST to user/authenticate/ that carries the app's API
 * credentials as HTTP Basic auth and the reader's username and password as a form body, then reads
 * the user record from the JSON reply. ApiRequest.send drives these hooks in order; execute only
 * selects POST.
 */
package si.garratia.paywall.townnews;

import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class LoginRequest extends ApiRequest {

    private String formUser;
    private String formPassword;

    public LoginRequest(String apiUsername, String apiPassword, final String baseApiUrl,
            final String formUsername, final String formPassword) {
        super(apiUsername, apiPassword);
        this.baseUrl = baseApiUrl;
        this.formUser = formUsername;
        this.formPassword = formPassword;
    }

    @Override
    protected String buildUrl() {
        // With a base that ends in a slash, as TownNewsClient ensures, "X/" becomes
        // "X/user/authenticate/".
        return String.format("%s%s/%s/", baseUrl,
                TownNewsClient.USER_PATH,
                TownNewsClient.AUTHENTICATE_PATH);
    }

    @Override
    protected String buildBody() {
        // Values are URL-encoded so an & or = in a password cannot split fields: "a&b" is sent as
        // a%26b. A null field comes back null from encode, and String.format writes it as the text
        // null.
        return String.format("user=%s&password=%s", encode(formUser), encode(formPassword));
    }

    private static String encode(String value) {
        if (value == null) {
            return null;
        }
        // Every Java platform must support UTF-8, so the fallback to the raw value is reached only
        // in theory.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            return value;
        }
    }

    @Override
    protected void setHeaders(HttpURLConnection connection) {
        // Uses the API account, not the reader's form credentials; "u:p" encodes as "dTpw".
        // NO_WRAP keeps a line break out of the header value.
        String basicAuth = "Basic " + Base64.encodeToString(String.format("%s:%s", username,
                password).getBytes(), Base64.NO_WRAP);
        connection.setRequestProperty("Authorization", basicAuth);
    }

    @Override
    protected ApiResult parseResponse(InputStream inputStream) throws Exception {
        ApiResult userInfo = new UserInfo();

        JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
        try {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();

                if (nextName.equals("id")) {
                    ((UserInfo) userInfo).setId(jsonReader.nextString());
                } else if (nextName.equals("screen_name")) {
                    ((UserInfo) userInfo).setScreenName(jsonReader.nextString());
                } else if (nextName.equals("screenname")) {
                    ((UserInfo) userInfo).setUsername(jsonReader.nextString());
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } catch (Exception exception) {
            Log.e(TownNewsClient.TAG, "parseJsonStream exception: "
                    + exception.getMessage());

            userInfo = new ErrorResult(ErrorResult.ErrorType.UNKNOWN);
        } finally {
            jsonReader.close();
            inputStream.close();
        }
        return userInfo;
    }

    @Override
    public ApiResult execute() {
        return post();
    }
}
