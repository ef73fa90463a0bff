/*
 * Shows a username and password sign-in form for a PayMeter session client, in a standard or a
 * dispatch variant chosen by an intent extra. The two static factories build the launching intent,
 * and onVCreate uses the variant to pick labels, colors, link URLs and the session client supplied
 * by the matching paywall handler class. attemptLogin checks the fields and starts at most one
 * login at a time, keeping the returned agent in pendingAgent. The activity is its own
 * PayMeterListener: every callback clears pendingAgent and closes the progress dialog. Success
 * finishes with RESULT_OK, login failures keep the form open for a retry, and every cancel path
 * finishes with RESULT_CANCELED.
 */
package com.garrotor.droid.lockerroom.v2.paywall.syncronex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.g.paymeter.PayMeterAgent;
import com.g.paymeter.PayMeterError;
import com.g.paymeter.PayMeterListener;
import com.g.paymeter.PayMeterSessionClient;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallUtils;
import com.garrotor.droid.lockerroom.v2.paywall.dispatchsyncronex.DispatchSyncronexPaywallHandler;

import org.json.JSONObject;

public class SyncronexLoginActivity extends VerveFragmentActivity implements PayMeterListener {

    /**
     * When this extra is absent, getBooleanExtra falls back to false, so an intent from plain
     * createIntent opens the standard variant.
     */
    private static final String EXTRA_IS_DISPATCH = "SyncronexLoginActivity.IsDispatch";

    /**
     * Taken from the paywall handler class in onVCreate rather than built here, so a session
     * created by this login sits on the same client those handlers authorize with.
     */
    private PayMeterSessionClient payMeterClient = null;
    /**
     * Keep track of the login task to ensure we can cancel it if requested.
     */
    private PayMeterAgent pendingAgent = null;

    // UI references.
    private EditText usernameView;
    private EditText passwordView;

    private boolean isDispatch;

    /**
     * The "username" key is read back in onVCreate to prefill the form. A null username leaves the
     * field empty.
     */
    public static Intent createIntent(String username, Context context) {
        Intent intent = new Intent(context, SyncronexLoginActivity.class);
        intent.putExtra("username", username);
        return intent;
    }

    /**
     * Builds on createIntent, so the dispatch intent carries both the username and the dispatch
     * flag.
     */
    public static Intent createDispatchSyncronexIntent(String username, Context context) {
        Intent intent = createIntent(username, context);
        intent.putExtra(EXTRA_IS_DISPATCH, true);
        return intent;
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        setContentView(R.layout.syncronex_login_activity);

        //for Dispatch Syncronex
        isDispatch = getIntent().getBooleanExtra(EXTRA_IS_DISPATCH, false);

        TextView textViewLeft = (TextView) findViewById(R.id.textLeft);
        textViewLeft.setText(isDispatch? R.string.dispatch_syncronex_already_a_subscriber : R.string.login);

        if (isDispatch) {
            TextView subtitle = (TextView) findViewById(R.id.syncronex_subtitle);
            subtitle.setText(R.string.dispatch_syncronex_please_sign_in_header);
        }

        // The dispatch variant uses its own handler's client; any other launch uses the shared
        // client from SyncronexPaywallHandler.
        if (isDispatch) {
            payMeterClient = DispatchSyncronexPaywallHandler.getPayMeterClient();       
        } else {
            payMeterClient = SyncronexPaywallHandler.getPayMeterClient();
        }
        
        String userName = getIntent().getStringExtra("username");

        // Set up the login form.
        usernameView = (EditText) findViewById(R.id.username);
        usernameView.setText(userName);

        passwordView = (EditText) findViewById(R.id.password);
        // Pressing Done on the keyboard runs the same path as the sign-in button. Returning true
        // consumes only that action; other editor actions get default handling.
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        TextView textView = (TextView)findViewById(R.id.forgot_password);
        // The dispatch variant reads a chained paywall parameter and decodes it, while the
        // standard variant reads the plain Syncronex password URL parameter.
        String url = isDispatch ? VerveUtils.getDecodedUrl(PaywallUtils.getPaywallChainedParameterValue(this, "forgot_my_password_url"))
                : PaywallUtils.getPaywallParam(SyncronexPaywallHandler.PARAM_PASSWORD_URL);
        // The URL is wrapped in an HTML anchor, and the LinkMovementMethod on the next line makes
        // the link tappable.
        textView.setText(VerveUtils.fromHtml(String.format("<a href=\"%s\">%s</a>", url, getString(R.string.forgot_password_))));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView signInNote = (TextView) findViewById(R.id.sign_in_note);
        signInNote.setText(VerveUtils.fromHtml(getString(isDispatch ? R.string.dispatch_syncronex_sign_in_note : R.string.syncronex_sign_in_note)));
        signInNote.setMovementMethod(LinkMovementMethod.getInstance());

        Button mSignInButton = (Button) findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelLogin();
            }
        });

        if (isDispatch) {
            int dispatchTextColor = ContextCompat.getColor(this, R.color.appv2_dispatch_syncronex_button_text);
            mSignInButton.setTextColor(dispatchTextColor);
            cancelButton.setTextColor(dispatchTextColor);
        }

        ((CssImageButton)findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelLogin();
            }
        });
    }

    /**
     * Back goes through cancelLogin, so an in-flight login agent is cancelled and the progress
     * dialog closed before the activity finishes.
     */
    @Override
    public void onBackPressed() {
        cancelLogin();
    }

    /**
     * Attempts to sign in with the credentials entered in the login form.
     * If a field is empty, the error is presented and no actual login
     * attempt is made.
     */
    public void attemptLogin() {
        // Ignores repeated taps or Done presses while a login is in flight. Each listener callback
        // and cancelLogin set pendingAgent back to null, which allows a new attempt.
        if (pendingAgent != null) {
            return;
        }

        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(usernameView.getWindowToken(), 0);

        // Reset errors.
        usernameView.setError(null);
        passwordView.setError(null);

        // Store values at the time of the login attempt.
        String emailStr = usernameView.getText().toString();
        String passwordStr = passwordView.getText().toString();

        // The password is checked before the username, so when both are empty focusView ends up on
        // the username field, the first field on the form, and both fields show an error.
        boolean cancel = false;
        View focusView = null;

        // Check that a password was entered.
        if (TextUtils.isEmpty(passwordStr)) {
            passwordView.setError(getString(R.string.error_field_required));
            focusView = passwordView;
            cancel = true;
        }

        // Check that a user name was entered.
        if (TextUtils.isEmpty(emailStr)) {
            usernameView.setError(getString(R.string.error_field_required));
            focusView = usernameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and start the login request.
            VerveUtils.showProgressDialog(getString(R.string.signing_in_), "", this);
            // The sign-in URL follows the same variant split as the forgot-password link: a
            // decoded chained parameter for dispatch, the plain Syncronex parameter otherwise.
            String signInURL =  isDispatch ? VerveUtils.getDecodedUrl(PaywallUtils.getPaywallChainedParameterValue(this, "login_url"))
                    : PaywallUtils.getPaywallParam(SyncronexPaywallHandler.PARAM_SIGN_IN_URL);
            // Passing this activity as the listener sends the result to one of the payMeter
            // callbacks below. Keeping the agent lets cancelLogin stop it.
            pendingAgent = payMeterClient.login(emailStr, passwordStr, signInURL, this);

        }
    }

    /**
     * Always finishes with RESULT_CANCELED, whether or not a login was pending. The keyboard is
     * hidden using the username field's window token.
     */
    public void cancelLogin(){
        if (pendingAgent != null) {
            pendingAgent.cancel(true);
            pendingAgent = null;
            VerveUtils.closeProgressDialog();
        }
        // Hides the software keyboard
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(usernameView.getWindowToken(), 0);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void payMeterLoginSuccess(PayMeterAgent agent, JSONObject payMeterResponse) {
        // Clears the pending agent before finishing, so the calling screen sees RESULT_OK only
        // after the dialog is closed.
        pendingAgent = null;
        VerveUtils.closeProgressDialog();
        Logger.logDebug("syncronex - login - payMeterLoginSuccess");
        Toast.makeText(this, R.string.sign_in_success, Toast.LENGTH_LONG).show();
    
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void payMeterLoginFailed(PayMeterAgent agent, PayMeterError error) {
        // Keeps the activity open and shows the error in a dialog. Only the password is cleared,
        // so the user can retry with the same username.
        pendingAgent = null;
        VerveUtils.closeProgressDialog();
        Logger.logDebug("syncronex - login - payMeterLoginFailed: " + error.toString());
        VerveUtils.showDialogOK(getString(R.string.sign_in_failed), error.toString(), this);
        passwordView.setText("");
    }

    @Override
    public void payMeterFailed(PayMeterAgent agent, PayMeterError error) {
        // Handled the same way as a rejected login: error dialog, password cleared, form open for
        // retry.
        pendingAgent = null;
        VerveUtils.closeProgressDialog();
        Logger.logDebug("syncronex - login - payMeterFailed: " + error.toString());
        VerveUtils.showDialogOK(getString(R.string.sign_in_failed), error.toString(), this);
        passwordView.setText("");
    }

    @Override
    public void payMeterContentAuthorized(PayMeterAgent agent, JSONObject payMeterResponse) {
        // This callback and the ones below only reset the form: the agent and dialog are cleared
        // so another attempt can start, but no result is set and the activity stays open.
        pendingAgent = null;
        VerveUtils.closeProgressDialog();
    }

    @Override
    public void payMeterOffLineAccessAuthorized(String contentID) {
        pendingAgent = null;
        VerveUtils.closeProgressDialog();
    }

    @Override
    public void payMeterWarning(PayMeterAgent agent, JSONObject payMeterResponse) {
        pendingAgent = null;
        VerveUtils.closeProgressDialog();
    }

    @Override
    public void payMeterRequiresLogin(PayMeterAgent agent, JSONObject payMeterResponse) {
        pendingAgent = null;
        VerveUtils.closeProgressDialog();
    }
}
