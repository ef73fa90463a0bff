package app.paywall;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.garrotor.droid.lockerroom.v2.http.BasicNameValuePair;
import com.garrotor.droid.lockerroom.v2.http.HttpHelper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * PaywallClient allows to authenticate users against the service and determine their access rights.
 * The service is accessible via these methods:
 *
 * <ul>
 *  <li>login(username, password, callback) - allows to authenticate with username and password.</li>
 *  <li>checkAccess(articleId, callback) - allows to check if the user has access to the article with the specified article id.</li>
 *  <li>logout(callback) - logs the user out.</li>
 * </ul>
 *
 * Result of the call is returned via onExecute(paywall, response, ex) method of {@link PaywallCallback} as a {@link PaywallResponse}
 * instance. If something goes wrong, the response parameter will be null and ex will contain the request exception.
 *
 * To show/hide article contents automatically, pass a {@link PaywallHandler2} implementation as the callback.
 */
public class PaywallClient {
  private static final String LOG_TAG = "lcni.Paywall";

  private HttpHelper httpHelper;
  /**
   * The mobile id lives in the "paywall" preferences under "mobile_id". It is null until a
   * response carries one.
   */
  SharedPreferences preferences;
  String mobileId;
  String paywallUrl;
  String requestorId;

  public PaywallClient(Context context, String paywallUrl, String requestorId) {
    this.paywallUrl = paywallUrl;
    this.requestorId = requestorId;

    loadPreferences(context);
  }

  /**
   * Both strings are looked up by name. If either resource is missing, getIdentifier returns 0 and
   * getString throws Resources.NotFoundException.
   */
  public PaywallClient(Context context) {
    paywallUrl = getStringResource(context, "paywall_url");
    requestorId = getStringResource(context, "paywall_requestor_id");

    loadPreferences(context);
  }

  private void loadPreferences(Context context) {
    preferences = context.getSharedPreferences("paywall", Context.MODE_PRIVATE);
    mobileId = preferences.getString("mobile_id", null);

    httpHelper = new HttpHelper();
  }

  /**
   * @return the URL of the registration page
   */
  public String getRegisterUrl() {
    // paywallUrl is used as a plain prefix, so a trailing '/' on it yields '//' before the path.
    return paywallUrl + "/regnow?mobile=1";
  }

  public String getUpgradeUrl() {
    return paywallUrl + "/regnow_upgrade?mobile=1";
  }

  private String getEndpointUrl() {
    return paywallUrl + "/paywall.php";
  }

  private String getStringResource(Context context, String name) {
    int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
    return context.getResources().getString(id);
  }

  private void setMobileId(String mobileId) {
    // The new id is never null here because storeMobileId checks it, while the stored one may be.
    // Preferences are written only when the id changes.
    if (!mobileId.equals(this.mobileId)) {
      this.mobileId = mobileId;
      preferences.edit().putString("mobile_id", mobileId).apply();
    }
  }

  public void login(String username, String password, PaywallCallback callback) {
    ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
    params.add(new BasicNameValuePair("username", username));
    params.add(new BasicNameValuePair("password", password));
    params.add(new BasicNameValuePair("action", "login"));
    sendRequest(params, callback);
  }

  public void checkAccess(String articleId, PaywallCallback callback) {
    // The id is URL-decoded once before sending: "a%20b+c" becomes "a b c".
    String articleIdNorm = URLDecoder.decode(articleId);
    ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
    params.add(new BasicNameValuePair("article_id", articleIdNorm));
    params.add(new BasicNameValuePair("action", "checkaccess"));
    sendRequest(params, callback);
  }

  public void logout(PaywallCallback callback) {
    ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
    params.add(new BasicNameValuePair("action", "logout"));
    sendRequest(params, callback);
  }

  /**
   * Execute async request to the paywall endpoint.
   *
   * @param params request parameters
   * @param callback {@link PaywallCallback} implementation that will receive the result parameters (PaywallResponse or Exception on error)
   */
  private void sendRequest(final List<BasicNameValuePair> params, final PaywallCallback callback) {
    AsyncTask<Void, Void, PaywallResponse> task = new AsyncTask<Void, Void, PaywallResponse>() {
      Exception error;

      @Override
      protected PaywallResponse doInBackground(Void... arg0) {
        PaywallResponse result = null;

        try {
          // Added in the background at send time, so each request carries the latest stored mobile
          // id, which is null before the first one arrives. This mutates params, so every caller
          // builds a fresh list.
          params.add(new BasicNameValuePair("mobile_id", mobileId));
          params.add(new BasicNameValuePair("requestor_id", requestorId));

          String response = httpHelper.httpPost(getEndpointUrl(), params);
          result = new PaywallResponse(response);
        } catch (Exception ex) {
          // Malformed XML does not reach this catch. It yields a response without a document, and
          // the result stays null only when an exception was caught.
          error = ex;
          Log.e(LOG_TAG, "Error occurred", error);
        }

        return result;
      }

      @Override
      protected void onPostExecute(PaywallResponse result) {
        // The id is stored before the callback runs, so a request started from the callback
        // already sends it.
        storeMobileId(result);
        callback.onExecute(PaywallClient.this, result, error);
      }

      private void storeMobileId(PaywallResponse result) {
        if (result != null) {
          String mobileId = result.getMobileId();
          if (mobileId != null) {
            setMobileId(mobileId);
          }
        }
      }
    };
    // The thread pool runs requests concurrently, so callbacks may arrive in a different order
    // than the calls were made.
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
}
