/*
 * Shows the login form that Paywall opens when a reader has no access left, and reports its
 * outcome back. setup must be called before the dialog is shown, since the login button calls
 * paywall.login and dismissal reports to the stored AccessCallback. Pressing login hides the error
 * and keyboard, shows the spinner and hands the typed credentials to Paywall, which answers
 * through onSuccess or onError on this object. The loginSucceeded flag ties the two ends together:
 * any dismissal before a successful login, including Cancel, is reported as onLoginFailed.
 */
package si.garratia.paywall.townnews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoginDialog extends DialogFragment implements Paywall.LoginCallback {

    private Paywall paywall;

    private Paywall.AccessCallback callback;
    private EditText usernameField;
    private EditText passwordField;
    private ProgressBar progressBar;
    private TextView errorView;
    private View usernameClearButton;
    private View passwordClearButton;
    /**
     * Set only in onSuccess, before dismiss, so onDismiss can tell a successful close from a
     * cancel.
     */
    private boolean loginSucceeded;

    /**
     * Also called again on a dialog that is already shown, so it reports to the latest callback.
     */
    public void setup(Paywall paywall, Paywall.AccessCallback callback) {
        this.paywall = paywall;
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.TownNewsDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Together with the style set in onCreate, this keeps the title bar off the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View loginLayout = inflater.inflate(R.layout.paywall_dialog, container, false);
        progressBar = (ProgressBar) loginLayout.findViewById(R.id.townNewsProgress);

        usernameField = (EditText) loginLayout.findViewById(R.id.townNewsUsername);
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                updateUsernameClear(hasFocus);
            }
        });
        // The clear button follows the text while typing; focus is taken as true because typing
        // happens in the focused field. Emptying the field, for example with the clear button,
        // runs this with empty text and hides the button again.
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateUsernameClear(true);
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        passwordField = (EditText) loginLayout.findViewById(R.id.townNewsPassword);
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                updatePasswordClear(hasFocus);
            }
        });
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updatePasswordClear(true);
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
        errorView = (TextView) loginLayout.findViewById(R.id.townNewsError);

        // The old error is hidden first so a stale message does not show during the new attempt.
        loginLayout.findViewById(R.id.townNewsLoginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorView.setVisibility(View.INVISIBLE);
                hideKeyboard();
                showProgress(true);
                // Nothing here checks for empty fields; whatever is typed is sent as is.
                paywall.login(usernameField.getText().toString(), passwordField.getText().toString(), LoginDialog.this);
            }
        });
        loginLayout.findViewById(R.id.townNewsCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing without a successful login makes onDismiss report onLoginFailed.
                dismiss();
            }
        });

        usernameClearButton = loginLayout.findViewById(R.id.townNewsUsernameClear);
        usernameClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                usernameField.setText("");
            }
        });

        passwordClearButton = loginLayout.findViewById(R.id.townNewsPasswordClear);
        passwordClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordField.setText("");
            }
        });

        return loginLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * GONE takes the bar out of the layout while idle.
     */
    private void showProgress(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * The flag is set before dismiss because dismiss leads to onDismiss, which reads it.
     */
    @Override
    public void onSuccess() {
        showProgress(false);

        loginSucceeded = true;
        dismiss();
    }

    /**
     * The server's "Failed to authenticate" message is swapped for the localized string; any other
     * message, including the preset UNKNOWN text, is shown as received.
     */
    @Override
    public void onError(String error) {
        showProgress(false);

        String errorText = error;
        if ("Failed to authenticate".equals(error)) {
            errorText = getString(R.string.townnews_invalid_username_or_password);
        }
        errorView.setText(errorText);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Covers Cancel and any other dismissal alike; with no callback set, nothing is reported.
        if (callback != null && !loginSucceeded) {
            callback.onLoginFailed();
        }
    }

    /**
     * Only the two text fields are checked; if neither has focus, the keyboard is left alone.
     */
    private void hideKeyboard() {
        View focusedView = null;
        if (usernameField.hasFocus()) {
            focusedView = usernameField;
        } else if (passwordField.hasFocus()) {
            focusedView = passwordField;
        }

        if (focusedView != null) {
            InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Visible only when the field has focus and holds text; INVISIBLE rather than GONE keeps the
     * button's space in the layout.
     */
    private void updateUsernameClear(final boolean hasFocus) {
        if (hasFocus && !TextUtils.isEmpty(usernameField.getText())) {
            usernameClearButton.setVisibility(View.VISIBLE);
        } else {
            usernameClearButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same rule as for the username field.
     */
    private void updatePasswordClear(final boolean hasFocus) {
        if (hasFocus && !TextUtils.isEmpty(passwordField.getText())) {
            passwordClearButton.setVisibility(View.VISIBLE);
        } else {
            passwordClearButton.setVisibility(View.INVISIBLE);
        }
    }
}
