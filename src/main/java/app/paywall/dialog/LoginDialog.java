/*
 * Shows a user name and password form in an AlertDialog with login and cancel buttons, and keeps
 * the login button enabled only while both fields are non-empty. The constructor only builds the
 * dialog. show must run before login, showError or hideKeyboard, because the fields and buttons
 * are looked up from the shown dialog. The login click goes to the caller's listener, which then
 * calls login to pass the typed text to the session.
 */
package app.paywall.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;

import app.paywall2.ResponseCallback;
import app.paywall2.UserSession;
import app.paywall.request.UserProfile;

public class LoginDialog implements TextWatcher
{
    protected UserSession client;
    protected AlertDialog dialog;
    protected Button loginButton;
    protected EditText userNameField;
    protected EditText passwordField;

    public LoginDialog(Context context, UserSession client)
    {
        this.client = client;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.lee_dialog_login, null);
        builder.setView(view);
        // A null listener only creates the button; show attaches its click handler afterwards,
        // which stops the dialog from closing by itself on click.
        builder.setPositiveButton(context.getString(R.string.lee_login), null);
        builder.setNegativeButton(context.getString(R.string.lee_cancel), null);

        this.dialog = builder.create();
        // requestFeature has to come before the window gets its content, which happens when the
        // dialog is first shown.
        this.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    public void show(View.OnClickListener onLoginClick, DialogInterface.OnCancelListener onCancel)
    {
        // The dialog is shown first because findViewById and getButton find nothing before it has
        // created its content.
        dialog.show();

        userNameField = dialog.findViewById(R.id.etUserName);
        userNameField.addTextChangedListener(this);
        passwordField = dialog.findViewById(R.id.etPassword);
        passwordField.addTextChangedListener(this);

        dialog.setOnCancelListener(onCancel);
        // cancel, unlike dismiss, fires the cancel listener set just above, so this button is
        // reported the same way as a back press.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.cancel();
            }
        });

        loginButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        loginButton.setOnClickListener(onLoginClick);
        updateLoginButton();
    }

    public void showError(String errorMessage)
    {
        ((TextView) dialog.findViewById(R.id.tvLoginMsg)).setText(errorMessage);
    }

    public void login(ResponseCallback<UserProfile> callback)
    {
        client.login(userNameField.getText().toString(), passwordField.getText().toString(), callback);
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        updateLoginButton();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count)
    {

    }

    private void updateLoginButton()
    {
        final String userName = userNameField.getText().toString();
        final String password = passwordField.getText().toString();

        // Only emptiness counts, so a single space in each field already enables the button.
        if (userName.equals("") || password.equals(""))
        {
            loginButton.setEnabled(false);
        }
        else
        {
            loginButton.setEnabled(true);
        }
    }

    public void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), 0);
    }

    public void dismiss()
    {
        // Any exception from the dialog's own dismiss is swallowed, so callers can call this
        // whatever state the dialog is in.
        if (dialog != null)
        {
            try
            {
                this.dialog.dismiss();
            }
            catch (Exception e)
            {

            }
        }
    }
}
