/*
 * Gates content behind a remote paywall login by chaining HTTP calls to a base URL with modal
 * dialogs. startAccessCheck looks up the stored token at the user endpoint, then asks whether that
 * token is authorized for the configured product. A missing or rejected token leads to a sign-in
 * prompt and then a login form, and a successful login stores a new token and reruns the
 * authorization check. Outcomes reach the registered listener's accessAllowed or accessDenied. The
 * token is kept in the app's shared preferences and is shared by the access check, validateSession
 * (which logs out) and getUsername.
 */
package paywall.auth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class PaywallAuthenticator {

  private static final String LOGIN_URL_FORMAT = "/user/login?login=%s&password=%s";
  private static final String LOGOUT_URL_FORMAT = "/user/logout?token=%s";
  private static final String TOKEN_URL_FORMAT = "/user/get?token=%s";
  private static final String AUTHORIZED_URL_FORMAT = "/user/isAuthorized?token=%s&product=%s";
  private static final String USERNAME_KEY = "username";
  private static final String PASSWORD_KEY = "password";
  private static final String TOKEN_KEY = "token";
  /**
   * Joined to the endpoint paths by plain concatenation in buildUrl. The paths already start with
   * "/", so a trailing slash here yields "//".
   */
  private String baseUrl = "";
  /**
   * For these four link URLs, null hides the matching line in the login form. A non-null value
   * that is not a valid URL still shows its text, but it is not clickable.
   */
  private String contactServiceUrl = "";
  private String forgotPasswordUrl = "";
  private String privacyPolicyUrl = "";
  private String customerServiceUrl = "";
  private String learnMoreUrl = "";
  private String appName = "";
  private String incorrectLoginMessage = "Please try again. If you've forgotten your password we can send you a reminder, or visit publisher.example to reset your password.";
  private String copyrightText = "Copyright 2014, Example Publisher";
  private String product;
  /**
   * Private preferences file named after the package. It stores "token" (URL-encoded) and
   * "username".
   */
  private SharedPreferences preferences;
  private Context context;
  private PaywallAccessListener accessListener;
  private AlertDialog progressDialog;
  /**
   * Each reference is non-null while its dialog may be on screen. showSignInPrompt checks whether
   * these are showing so it does not stack prompts.
   */
  private AlertDialog notSignedInDialog;
  private AlertDialog loginDialog;
  private AlertDialog notAuthorizedDialog;
  private AlertDialog incorrectLoginDialog;

  public PaywallAuthenticator(Context context, String product, String baseUrl, String contactServiceUrl, String forgotPasswordUrl, String privacyPolicyUrl, String customerServiceUrl, String learnMoreUrl, String appName, String incorrectLoginMessage, String copyrightText) {
    AQUtility.setDebug(false);

    this.context = context;
    this.product = product;

    // Mode 0 is Context.MODE_PRIVATE.
    this.preferences = context.getSharedPreferences(context.getPackageName(), 0);
    this.baseUrl = baseUrl;
    this.contactServiceUrl = contactServiceUrl;
    this.forgotPasswordUrl = forgotPasswordUrl;
    this.privacyPolicyUrl = privacyPolicyUrl;
    this.customerServiceUrl = customerServiceUrl;
    this.learnMoreUrl = learnMoreUrl;
    if (appName != null) {
      this.appName = appName;
    } else {
      // A null appName falls back to the application's label resource.
      this.appName = context.getString(context.getApplicationInfo().labelRes);
    }
    if (incorrectLoginMessage != null) {
      this.incorrectLoginMessage = incorrectLoginMessage;
    }
    if (copyrightText != null) {
      this.copyrightText = copyrightText;
    }
    // The progress dialog is built eagerly, because every network path shows it.
    initProgressDialog();
  }

  /**
   * The listener is stored before the chain starts, because every later outcome is delivered to
   * it. A second call replaces it.
   */
  public void startAccessCheck(final PaywallAccessListener listener) {
    this.accessListener = listener;
    verifyToken();
  }

  /**
   * With no stored token, success is reported at once with no request. Otherwise the server logout
   * decides the result: only a 200 clears the token and reports success. Any other status leaves
   * the token in place and reports error.
   */
  public void validateSession(final SessionCallback callback) {
    String token = this.preferences.getString("token", "");
    if (TextUtils.isEmpty(token)) {
      callback.success();
    } else {
      this.progressDialog.show();
      logout(this.context, token, new PayMeterAgent() {
        @Override
        public void onSuccess() {
          PaywallAuthenticator.this.progressDialog.hide();
          callback.success();
        }

        @Override
        public void onFailure(int statusCode) {
          PaywallAuthenticator.this.progressDialog.hide();
          callback.error();
        }
      });
    }
  }

  /**
   * Second step of the access check. A stored token is checked against the product. Any failure,
   * whatever its status code, shows the not-authorized dialog rather than a sign-in prompt.
   */
  private void checkAuthorization() {
    String token = this.preferences.getString("token", "");
    if (TextUtils.isEmpty(token)) {
      showSignInPrompt();
    } else {
      this.progressDialog.show();
      checkProductAuthorized(this.context, token, this.product, new PayMeterAgent() {

        @Override
        public void onSuccess() {
          PaywallAuthenticator.this.progressDialog.hide();
          PaywallAuthenticator.this.accessListener.accessAllowed();
        }

        @Override
        public void onFailure(int statusCode) {
          PaywallAuthenticator.this.progressDialog.hide();
          PaywallAuthenticator.this.showNotAuthorizedDialog();
        }
      });
    }
  }

  /**
   * First step of the access check. An empty token, or a failed user lookup, goes to the sign-in
   * prompt. The stale token is not removed here, so a later successful login overwrites it.
   */
  private void verifyToken() {
    String token = this.preferences.getString("token", "");
    if (TextUtils.isEmpty(token)) {
      showSignInPrompt();
    } else {
      this.progressDialog.show();
      requestUser(this.context, token, new PayMeterAgent() {
        @Override
        public void onSuccess() {
          PaywallAuthenticator.this.progressDialog.hide();
          PaywallAuthenticator.this.checkAuthorization();
        }

        @Override
        public void onFailure(int statusCode) {
          PaywallAuthenticator.this.progressDialog.hide();
          PaywallAuthenticator.this.showSignInPrompt();
        }
      });
    }
  }

  private void initProgressDialog() {
    // Theme 0 means the context's default dialog theme. Callers hide this dialog rather than
    // dismiss it.
    this.progressDialog = new ProgressDialog(this.context, 0);
    this.progressDialog.setMessage(this.context.getString(R.string.dispatch_pw_please_wait));
  }

  private void showSignInPrompt() {
    // Returns without showing anything, and without calling the listener, while any of the four
    // paywall dialogs is already showing.
    if (((this.loginDialog != null) && (this.loginDialog.isShowing())) || ((this.notAuthorizedDialog != null) && (this.notAuthorizedDialog.isShowing())) || ((this.incorrectLoginDialog != null) && (this.incorrectLoginDialog.isShowing())) || ((this.notSignedInDialog != null) && (this.notSignedInDialog.isShowing()))) {
      return;
    }

    this.notSignedInDialog = new AlertDialog.Builder(this.context).setTitle(R.string.dispatch_pw_you_are_not_signed_in_title).setMessage(R.string.dispatch_pw_you_are_not_signed_in_text).setPositiveButton(R.string.dispatch_pw_button_sign_in, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        // Cleared so the showing-check above no longer sees this dialog.
        PaywallAuthenticator.this.notSignedInDialog = null;
        PaywallAuthenticator.this.showLoginDialog();
      }
    }).setNegativeButton(R.string.dispatch_pw_button_no_thanks, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        PaywallAuthenticator.this.accessListener.accessDenied(PaywallStatus.PWPaywallStatusNotAuthenticated);
        dialog.dismiss();
        PaywallAuthenticator.this.notSignedInDialog = null;
      }
    }).create();

    // Not cancelable, so only the two buttons close it, and each one either moves to the login
    // form or reports denial.
    this.notSignedInDialog.setCancelable(false);
    this.notSignedInDialog.show();
  }

  private void showNotAuthorizedDialog() {
    // Any earlier instance is dismissed first, so rebuilding never leaves two copies on screen.
    dismissDialog(this.notAuthorizedDialog);

    this.notAuthorizedDialog = new AlertDialog.Builder(this.context).setTitle(R.string.dispatch_pw_not_authorized_title).setMessage(R.string.dispatch_pw_not_authorized_text).setPositiveButton(R.string.dispatch_pw_button_learn_more, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        // The browser opens only for a non-null, valid URL. Otherwise the click just rebuilds the
        // dialog.
        if ((PaywallAuthenticator.this.learnMoreUrl != null) && (URLUtil.isValidUrl(PaywallAuthenticator.this.learnMoreUrl))) {
          Intent intent = new Intent("android.intent.action.VIEW");
          intent.setData(Uri.parse(PaywallAuthenticator.this.learnMoreUrl));
          PaywallAuthenticator.this.context.startActivity(intent);
        }
        // A builder button closes the AlertDialog after its click, so the dialog is rebuilt to
        // keep the user at this decision after the browser opens.
        PaywallAuthenticator.this.showNotAuthorizedDialog();
      }
    }).setNegativeButton(R.string.dispatch_pw_button_no_thanks, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        PaywallAuthenticator.this.accessListener.accessDenied(PaywallStatus.PWPaywallStatusNotAuthorized);
        dialog.dismiss();
        PaywallAuthenticator.this.notAuthorizedDialog = null;
      }
    }).create();

    this.notAuthorizedDialog.setCancelable(false);
    this.notAuthorizedDialog.show();
  }

  private void showIncorrectLoginDialog() {
    dismissDialog(this.incorrectLoginDialog);

    // The message comes from incorrectLoginMessage rather than a resource, so the constructor can
    // override it.
    this.incorrectLoginDialog = new AlertDialog.Builder(this.context).setTitle(R.string.dispatch_pw_incorrect_login_title).setMessage(this.incorrectLoginMessage).setPositiveButton(R.string.dispatch_pw_incorrect_login_forgot_password, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        if ((PaywallAuthenticator.this.forgotPasswordUrl != null) && (URLUtil.isValidUrl(PaywallAuthenticator.this.forgotPasswordUrl))) {
          Intent intent = new Intent("android.intent.action.VIEW");
          intent.setData(Uri.parse(PaywallAuthenticator.this.forgotPasswordUrl));
          PaywallAuthenticator.this.context.startActivity(intent);
        }
        // Rebuilt for the same reason as the Learn More button: the button click has already
        // closed the dialog.
        PaywallAuthenticator.this.showIncorrectLoginDialog();
      }
    }).setNegativeButton(R.string.dispatch_pw_sign_in_again, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        // showLoginDialog dismisses every dialog, including this one, before building a fresh
        // form.
        PaywallAuthenticator.this.showLoginDialog();
      }
    }).create();

    this.incorrectLoginDialog.setCancelable(false);
    this.incorrectLoginDialog.show();
  }

  private void showLoginDialog() {
    // Also dismisses the progress dialog and any prompt still open.
    dismissDialogs();

    // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
    LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService("layout_inflater");

    View view = layoutInflater.inflate(R.layout.dispatch_pw_dialog_login, null, false);

    ImageView logo = (ImageView) view.findViewById(R.id.logo_image);

    TextView loginTitleText = (TextView) view.findViewById(R.id.login_title_text);

    final EditText usernameEditText = (EditText) view.findViewById(R.id.username);

    final EditText passwordEditText = (EditText) view.findViewById(R.id.password);

    final Button loginButton = (Button) view.findViewById(R.id.button);

    TextView registerText = (TextView) view.findViewById(R.id.register);

    TextView forgotPasswordText = (TextView) view.findViewById(R.id.forgot_password);

    TextView privacyPolicyText = (TextView) view.findViewById(R.id.privacy_policy);

    TextView customerServiceText = (TextView) view.findViewById(R.id.customer_service);

    TextView copyright = (TextView) view.findViewById(R.id.copyright);

    logo.setImageResource(R.drawable.dispatch_pw_logo);

    loginTitleText.setText(this.appName);

    copyright.setText(this.copyrightText);
    // contactServiceUrl drives the register line.
    if (this.contactServiceUrl == null) {
      registerText.setVisibility(View.GONE);
    } else {
      setLinkText(registerText, R.string.dispatch_pw_contact_customer_service, this.contactServiceUrl);
    }
    if (this.forgotPasswordUrl == null) {
      forgotPasswordText.setVisibility(View.GONE);
    } else {
      setLinkText(forgotPasswordText, R.string.dispatch_pw_forgot_password, this.forgotPasswordUrl);
    }
    if (this.privacyPolicyUrl == null) {
      privacyPolicyText.setVisibility(View.GONE);
    } else {
      setLinkText(privacyPolicyText, R.string.dispatch_pw_privacy_policy, this.privacyPolicyUrl);
    }
    if (this.customerServiceUrl == null) {
      customerServiceText.setVisibility(View.GONE);
    } else {
      setLinkText(customerServiceText, R.string.dispatch_pw_customer_service, this.customerServiceUrl);
    }

    // Shared by both fields. The button is enabled only when both fields hold text, so typing only
    // a username leaves it disabled.
    TextWatcher watcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        boolean buttonState = (usernameEditText.length() > 0) && (passwordEditText.length() > 0);

        loginButton.setEnabled(buttonState);
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    usernameEditText.addTextChangedListener(watcher);
    passwordEditText.addTextChangedListener(watcher);

    // Disabled until the watcher sees both fields filled.
    loginButton.setEnabled(false);

    // Created before the click listener is set, because the login callbacks dismiss and clear this
    // reference.
    this.loginDialog = new AlertDialog.Builder(this.context).setView(view).create();

    loginButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // "input_method" is Context.INPUT_METHOD_SERVICE. The keyboard is hidden for both fields
        // before the progress dialog appears.
        InputMethodManager imm = (InputMethodManager) PaywallAuthenticator.this.context.getSystemService("input_method");

        imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

        PaywallAuthenticator.this.progressDialog.show();

        final String username = usernameEditText.getText().toString();
        final String password = passwordEditText.getText().toString();

        PaywallAuthenticator.this.login(PaywallAuthenticator.this.context, username, password, new LoginCallback() {

          @Override
          public void onLoginSucceeded(String token) {
            try {
              // Stores the username, drops any saved password, and stores the token URL-encoded so
              // later requests can put it straight into query strings. UTF-8 is always supported
              // in Java, so the catch does not fire in practice.
              PaywallAuthenticator.this.preferences.edit().putString("username", username).remove("password").putString("token", URLEncoder.encode(token, "utf-8")).apply();
            } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            }
            PaywallAuthenticator.this.progressDialog.hide();
            PaywallAuthenticator.this.loginDialog.dismiss();
            PaywallAuthenticator.this.loginDialog = null;
            // Reruns only the product check, because the user endpoint has just accepted these
            // credentials.
            PaywallAuthenticator.this.checkAuthorization();
          }

          @Override
          public void onLoginFailed(int statusCode) {
            PaywallAuthenticator.this.progressDialog.hide();
            // A 404 is treated as wrong credentials and swaps the form for the incorrect-login
            // dialog. A 0 status reports an unreachable host, and any other status reports a
            // server error. In those last two cases the form stays open, and the button is
            // re-enabled so the user can retry.
            if (statusCode == 404) {
              PaywallAuthenticator.this.loginDialog.dismiss();
              PaywallAuthenticator.this.loginDialog = null;
              PaywallAuthenticator.this.showIncorrectLoginDialog();
            } else if (statusCode == 0) {
              PaywallAuthenticator.this.accessListener.accessDenied(PaywallStatus.PWPaywallStatusHostUnreachable);
            } else {
              PaywallAuthenticator.this.accessListener.accessDenied(PaywallStatus.PWPaywallStatusServerError);
            }
            loginButton.setEnabled(true);
          }
        });
      }
    });
    // Cancelling the form (for example with Back) reports the user as not authenticated.
    this.loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        PaywallAuthenticator.this.accessListener.accessDenied(PaywallStatus.PWPaywallStatusNotAuthenticated);
      }
    });
    this.loginDialog.show();
  }

  /**
   * The string resource is formatted with the URL and passed through VerveUtils.fromHtml. Link
   * clicks are enabled only when the URL is valid, so an invalid one shows as inert text.
   */
  private void setLinkText(final TextView textView, int id, final String url) {
    if (URLUtil.isValidUrl(url)) {
      textView.setText(VerveUtils.fromHtml(this.context.getString(id, new Object[]{url})));
      textView.setMovementMethod(LinkMovementMethod.getInstance());
    } else {
      textView.setText(VerveUtils.fromHtml(this.context.getString(id, new Object[]{url})));
    }
  }

  private void login(Context context, String username, String password, final LoginCallback callback) {
    // Credentials go into the query string, so they must be URL-encoded.
    String encodedUsername = username;
    String encodedPassword = password;
    try {
      encodedUsername = URLEncoder.encode(username, "utf-8");
      encodedPassword = URLEncoder.encode(password, "utf-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // The encoded credentials fill the two %s slots of the login path after baseUrl.
    new AQuery(context).ajax(String.format(buildUrl("/user/login?login=%s&password=%s"), new Object[]{encodedUsername, encodedPassword}), JSONObject.class, new AjaxCallback<JSONObject>() {

      @Override
      public void callback(String requestUrl, JSONObject object, AjaxStatus response) {
        // A non-200 status, or a body that is not a JSON object, fails with that status code.
        if ((response.getCode() != 200) || (object == null)) {
          callback.onLoginFailed(response.getCode());
          return;
        }

        String token = object.optString("token");
        if (token != null) {
          callback.onLoginSucceeded(token);
        } else {
          callback.onLoginFailed(response.getCode());
        }
      }
    });
  }

  /**
   * Success needs only status 200 and a JSON body. The body's contents are not inspected.
   */
  private void requestUser(Context context, String token, final PayMeterAgent callback) {
    new AQuery(context).ajax(String.format(buildUrl("/user/get?token=%s"), new Object[]{token}), JSONObject.class, new AjaxCallback<JSONObject>() {
      @Override
      public void callback(String requestUrl, JSONObject object, AjaxStatus response) {
        if ((response.getCode() != 200) || (object == null)) {
          callback.onFailure(response.getCode());
        } else {
          callback.onSuccess();
        }
      }
    });
  }

  /**
   * The response body is ignored. On 200 only the token is removed, so the username stays stored
   * but getUsername then returns null.
   */
  private void logout(Context context, String token, final PayMeterAgent callback) {
    new AQuery(context).ajax(String.format(buildUrl("/user/logout?token=%s"), new Object[]{token}), String.class, new AjaxCallback<String>() {
      @Override
      public void callback(String requestUrl, String body, AjaxStatus response) {
        if (response.getCode() == 200) {
          PaywallAuthenticator.this.preferences.edit().remove("token").apply();
          callback.onSuccess();
        } else {
          callback.onFailure(response.getCode());
        }
      }
    });
  }

  private void checkProductAuthorized(Context context, String token, String product, final PayMeterAgent callback) {
    // The token is already URL-encoded when it is stored, and the product is inserted as given.
    new AQuery(context).ajax(String.format(buildUrl("/user/isAuthorized?token=%s&product=%s"), new Object[]{token, product}), String.class, new AjaxCallback<String>() {
      @Override
      public void callback(String requestUrl, String body, AjaxStatus response) {
        // Any non-null body with status 200 counts as authorized. Its content is not examined.
        if ((response.getCode() != 200) || (body == null)) {
          callback.onFailure(response.getCode());
        } else {
          callback.onSuccess();
        }
      }
    });
  }

  private String buildUrl(String urlPart) {
    return this.baseUrl + urlPart;
  }

  /**
   * Each dialog is dismissed if it exists, but the references stay set. The showing-check in
   * showSignInPrompt still passes afterwards, because dismissed dialogs are not showing.
   */
  public void dismissDialogs() {
    dismissDialog(this.progressDialog);
    dismissDialog(this.notSignedInDialog);
    dismissDialog(this.loginDialog);
    dismissDialog(this.notAuthorizedDialog);
    dismissDialog(this.incorrectLoginDialog);
  }

  private void dismissDialog(AlertDialog dialog) {
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  /**
   * Returns null when there is no token, even if a username is stored. With a token but no stored
   * username, it returns "".
   */
  public String getUsername() {
    if (TextUtils.isEmpty(this.preferences.getString("token", ""))) {
      return null;
    }
    return this.preferences.getString("username", "");
  }
}
