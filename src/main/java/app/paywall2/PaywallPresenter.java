/*
 * Drives the paywall flow for one screen by serving as the callback of UserSession.authenticate.
 * When access is granted it shows the content; otherwise it hides the content and opens a login
 * dialog. A login click starts the login behind a progress spinner. A profile with a user id
 * triggers a second authenticate through this same presenter, while an error reply stays in the
 * dialog with its message. Subclasses supply the five abstract reactions. A static weak reference
 * tracks the last dialog shown so that the next presenter can close it.
 */
package app.paywall2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import com.garrotor.droid.lockerroom.R;

import app.paywall.request.UserProfile;
import app.paywall.dialog.LoginDialog;
import app.paywall.response.AuthResponse;

import java.lang.ref.WeakReference;

public abstract class PaywallPresenter implements DialogInterface.OnCancelListener, View.OnClickListener, ResponseCallback<AuthResponse>
{
    private Context context;
    private LoginDialog loginDialog;
    private ProgressDialog progressDialog;
    /**
     * Static so it outlives each presenter, and weak so it does not hold on to a dialog and its
     * context.
     */
    private static WeakReference<LoginDialog> sharedDialogRef;

    public PaywallPresenter(Context context)
    {
        this.context = context;

        // Close a login dialog still left open by an earlier presenter
        if (sharedDialogRef != null && sharedDialogRef.get() != null)
        {
            sharedDialogRef.get().dismiss();
            sharedDialogRef.clear();
        }
    }

    public abstract void showContent();
    public abstract void hideContent();
    public abstract void onError(Throwable error);
    public abstract void onUnauthorizedAfterLogin();
    public abstract void onDialogCanceled();

    @Override
    public void onResponse(UserSession paywall, AuthResponse response, Throwable error)
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }

        // The dialog is dismissed but the reference is kept: a non-null value below means a login
        // was already tried.
        if (loginDialog != null)
        {
            loginDialog.dismiss();
        }

        if (error != null)
        {
            onError(error);
        }
        else if (response != null && response.isAuthorized())
        {
            showContent();
        }
        else
        {
            hideContent();

            // On the first pass, with no dialog yet, the user is asked to log in; an unauthorized
            // answer after that login goes to onUnauthorizedAfterLogin instead.
            if (loginDialog == null)
            {
                loginDialog = new LoginDialog(context, paywall);
                loginDialog.show(this, this);

                sharedDialogRef = new WeakReference<LoginDialog>(loginDialog);
            }
            else
            {
                onUnauthorizedAfterLogin();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        loginDialog.hideKeyboard();
        // login returns at once; the spinner is closed later by LoginCallback or by onResponse.
        loginDialog.login(new LoginCallback());

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.lee_please_wait_));
        progressDialog.show();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        loginDialog.hideKeyboard();

        // Posted 50 ms later on this thread's looper, so subclasses react after the keyboard hide
        // request has been made.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                onDialogCanceled();
            }
        }, 50);
    }

    private class LoginCallback implements ResponseCallback<UserProfile>
    {
        @Override
        public void onResponse(UserSession paywall, UserProfile response, Throwable error)
        {
            handleResult(paywall, response, error);
        }

        public void handleResult(UserSession paywall, UserProfile response, Throwable error)
        {
            if (error != null)
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }

                if (loginDialog != null)
                {
                    loginDialog.dismiss();
                }

                onError(error);
            }
            else if (response == null || !response.hasUserId())
            {
                // No id means an error reply or no reply: only the spinner closes, and the dialog
                // stays open for a retry, showing the server's message if there is one.
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }

                if (response != null && loginDialog != null)
                {
                    loginDialog.showError(response.getMessage());
                }
            }
            else
            {
                // UserSession has already stored the new id, so this checks its authorization and
                // answers in onResponse above.
                paywall.authenticate(PaywallPresenter.this);
            }
        }
    }
}
