/*
 * Password screen for the verve paywall. onVCreate inflates the layout, creates a
 * VervePaywallLoginHandler, restores any typed password after recreation and tags both buttons
 * with a ButtonType so that onClick can dispatch on the tag. A non-empty password is checked by
 * the handler; on a match the login time is stamped, RESULT_CODE is set and the screen finishes,
 * otherwise an error text is shown. The activity also finishes itself whenever it is paused.
 */
package com.garrotor.droid.lockerroom.v2.paywall.verve;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssButton;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssEditText;

public class VervePaywallActivity extends VerveFragmentActivity implements View.OnClickListener {

	/**
	 * Public so that callers can launch this screen and match its result; RESULT_CODE is the value
	 * set only on a successful login.
	 */
	public static final int REQUEST_CODE = 9191;
	public static final int RESULT_CODE = 9090;

    /**
     * Bundle key under which the typed password survives recreation of the activity.
     */
    private static final String SAVED_PASSWORD_KEY = "SavedPassword";

    private VervePaywallLoginHandler loginHandler;

    // data
    private boolean errorShown = false;

    // views
    private CssEditText passwordEditText;
    private TextView errorTextView;

	public static Intent createIntent(Context context) {
		return new Intent(context, VervePaywallActivity.class);
	}

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        setContentView(R.layout.paywall_login);

        loginHandler = new VervePaywallLoginHandler();

        passwordEditText = (CssEditText) findViewById(R.id.editTextPassword);
        errorTextView = (TextView) findViewById(R.id.textViewError);

        // Restores only when the key is present and its value is non-empty.
        if ((savedInstanceState != null) && (savedInstanceState.containsKey(SAVED_PASSWORD_KEY))) {
            String s = savedInstanceState.getString(SAVED_PASSWORD_KEY);
            if (!TextUtils.isEmpty(s)) {
                passwordEditText.setText(s);
            }
        }

        CssButton loginButton = (CssButton) findViewById(R.id.buttonLogin);
        CssButton cancelButton = (CssButton) findViewById(R.id.buttonCancel);
        // The tags let one listener tell the two buttons apart.
        loginButton.setTag(ButtonType.BUTTON_LOGIN);
        cancelButton.setTag(ButtonType.BUTTON_CANCEL);
        loginButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Apply styling
        applyLoginStyle(findViewById(R.id.rootView));
    }

    @Override
    protected void onVSaveInstanceState(Bundle outState) {
        // Guarded so that nothing is stored when the field or its text is absent.
        if ((passwordEditText != null) && (passwordEditText.getText() != null)) {
            outState.putString(SAVED_PASSWORD_KEY, passwordEditText.getText().toString());
        }

        super.onVSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        ButtonType buttonType;
        // A tag of another type fails the cast and maps to UNKNOWN, which no case handles, so such
        // a click does nothing.
        try {
            buttonType = (ButtonType) view.getTag();
        } catch (Exception ex) {
            buttonType = ButtonType.UNKNOWN;
        }

        switch (buttonType) {
            case BUTTON_LOGIN:
                String password = passwordEditText.getText().toString();
                if (validatePassword(password)) {
                    // errorShown skips the hide step when no error is on screen.
                    if (errorShown) {
                        hideError();
                    }

                    hideKeyboard(this);
                    // Stamping the login time before finishing lets isUserLoggedIn and
                    // isDisplayBlockLocked see the login once this screen closes.
                    loginHandler.markLoggedIn();

                    // RESULT_CODE is used in place of RESULT_OK, so callers must compare against
                    // this constant.
                    setResult(RESULT_CODE);
                    finish();
                } else {
                    showError(getString(R.string.paywall_content_activity_password_wrong));
                }
                break;
            case BUTTON_CANCEL:
                hideKeyboard(this);
                finish();
                break;
        }
    }

    private boolean validatePassword(String password) {
        boolean passwordValid = false;
        // Empty input is never hashed; only non-empty text reaches checkPassword.
        if (!TextUtils.isEmpty(password)) {
            passwordValid = loginHandler.checkPassword(password);
        } else {
            showError(getString(R.string.paywall_content_activity_password_wrong_format));
        }

        return passwordValid;
    }

    private void showError(String text) {
        errorShown = true;

        errorTextView.setText(text);
        errorTextView.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorShown = false;

        errorTextView.setText("");
        errorTextView.setVisibility(View.GONE);
    }

    private void applyLoginStyle(View rootView) {
        VerveApplication.getInstance().getFlexibleUiHandler().applyLoginScreen(rootView);
    }

    private void hideKeyboard(Context context) {
        final InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the password field's window token, so it relies on onVCreate having set the field.
        inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
    }

    @Override
    protected void onVPause() {
        super.onVPause();

        // Finishing on every pause closes the screen as soon as it leaves the foreground.
        finish();
    }

    /**
     * Stored in view tags; UNKNOWN stands for any tag that is not a ButtonType.
     */
    private enum ButtonType {
        BUTTON_LOGIN,
        BUTTON_CANCEL,
        UNKNOWN
    }

}
