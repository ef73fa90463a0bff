/*
 * Sign-in screen: it validates the email and password fields, then authenticates through
 * SubscriptionClient in a background task and finishes with a result code for the caller.
 * RESULT_OK means signed in, authorizedResult means the server answered with an isn't authorized
 * message, and RESULT_CANCELED comes from back. Other failures stay on the screen with an error
 * dialog. Forgot password opens the reset page outside the app, and a signIn page view goes to a
 * tracking web view.
 */
package com.evteno.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.evteno.android.SubscriptionClient;
import com.evteno.android.b.TrackingLoader;
import com.evteno.android.c.AppUtils;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

public class SignIn extends CommonActivity {
	private static final String TAG = SignIn.class.getName();
	/**
	 * Result code for a sign-in refused with an isn't authorized message; it is public so callers
	 * can compare against it in onActivityResult.
	 */
	public static int authorizedResult = 111;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_sign_in);
		setHeaderTitle(R.string.pp_sign_in);

		findViewById(R.id.pp_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back sets RESULT_CANCELED explicitly so the caller can tell it apart from the
				// other two outcomes.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		findViewById(R.id.pp_sign_in).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
                if ( validateFields() ) {
                    TextView emailText = (TextView) findViewById(R.id.pp_email);
                    TextView passwordText = (TextView) findViewById(R.id.pp_password);
                    SignInTask task = new SignInTask();
                    // Email and password are passed in this order; signIn reads them as params[0]
                    // and params[1].
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + emailText.getText(), "" + passwordText.getText());
                }
            }
		});

		findViewById(R.id.pp_forgot_password).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.example/forgotPassword.html"));
				startActivity(i);
			}
		});

        // Tracking failures are caught and logged, so sign-in still works if the web view or
        // loader fails.
        try {
            WebView trackingWebView = (WebView) findViewById(R.id.trackingWebView);
            VerveUtils.handleLollipopWebViewChanges(trackingWebView);

            if (trackingWebView != null){
                TrackingLoader loader = new TrackingLoader(SubscriptionClient.getInstance(),getString(R.string.trackingBaseUrl),trackingWebView );
                loader.setSiteId("signIn");
                loader.setAppId("na");
                loader.setMeter("meter");
                if (getSelectedProduct() != null) {
                    loader.setProductIdFromString(getSelectedProduct().getId());
                }
                loader.track();
            }
        } catch (Exception e) {
			Log.e(TAG, "Exception while injecting tracking", e);
        }
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
			// Builds the unrecognized-credentials dialog for any id; this class only requests
			// ERROR_DIALOG_ID. The dialog can't be cancelled with back, so OK is the only way out.
			// Activity caches it per id, so later failures reuse it.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.pp_unrecognized))
			       .setCancelable(false)
			       .setTitle("Error")
					.setIcon(android.R.drawable.ic_dialog_alert)
			       .setPositiveButton(getString(R.string.pp_ok), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       });
			return builder.create();
	}

	/**
	 * Returns true iff all fields contain valid data, otherwise shows the error messages.
	 */
	private boolean validateFields() {
		boolean valid;
		TextView email = (TextView) findViewById(R.id.pp_email);
		String value = "" + email.getText();

		String errorMessage = "";
		// Same email checks as in ForgotPassword; messages build up so that one toast lists every
		// problem with both fields.
		if ( value.length() < 7 ) {
			errorMessage += getString(R.string.pp_email_too_short) + "\n\n";
		}
		if ( value.length() > 75 ) {
			errorMessage += getString(R.string.pp_email_too_long) + "\n\n";
		}
		if ( !value.matches("[_A-Za-z0-9\\.-]+@.+\\.[a-z]+") ) {
			errorMessage += getString(R.string.pp_invalid_email) + "\n\n";
		}

		TextView password = (TextView) findViewById(R.id.pp_password);
		value = "" + password.getText();
		// Passwords need 6 to 20 characters, each a letter, a digit or one of the listed symbols;
		// a space or a ~ anywhere makes the password invalid.
		if ( value.length() < 6 ) {
			errorMessage += getString(R.string.pp_password_too_short) + "\n\n";
		}
		if ( value.length() > 20 ) {
			errorMessage += getString(R.string.pp_password_too_long) + "\n\n";
		}
		if ( !value.matches("[_A-Za-z0-9;,!@#%\\&\\$\\*\\(\\)\\-\\|\\+\\.]+") ) {
			errorMessage += getString(R.string.pp_invalid_password) + "\n\n";
		}

		valid = errorMessage.length() <= 0;
		if ( !valid ) {
			AppUtils.showToastOnUiThread(this, errorMessage, Toast.LENGTH_LONG);
		}
		return valid;
	}

	public class SignInTask extends AsyncTask<String, Integer, String> {
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			showProgress();
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected String doInBackground(String... params) {
			return signIn(params);
		}

		protected String signIn(String... params) {
			String email = params[0];
			String password = params[1];
			// Runs off the UI thread. The result is null on success, as onSignInResult reads it,
			// and otherwise an error message.
			return SubscriptionClient.getInstance().authenticate(email, password);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(String response) {
			onSignInResult(response);
		}

		protected void onSignInResult(String response) {
			hideProgress();

			// Both outcomes that close the screen set their result before finish, so the caller
			// receives it.
			if ( response == null ) {
				setResult(Activity.RESULT_OK);
				finish();
			}
			else if ( response.indexOf("isn't authorized") > 0 ) {
				// Chosen when the isn't authorized text appears after the first character of the
				// message; the caller gets authorizedResult instead of an error dialog.
				setResult(SignIn.authorizedResult);
				finish();
			}
			else {
				// The message itself is not shown; the fixed unrecognized dialog appears instead.
				showDialog(ERROR_DIALOG_ID);
			}
		}
	}
}
