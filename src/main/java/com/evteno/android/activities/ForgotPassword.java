/*
 * Password reset screen: it checks the length and format of the typed email and, if the checks
 * pass, opens the account site's reset page through an ACTION_VIEW intent. On creation it also
 * reports a forgotPassword page view to a tracking web view.
 */
package com.evteno.android.activities;

import android.content.Intent;
import android.net.Uri;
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

public class ForgotPassword extends CommonActivity {
	private static final String TAG = ForgotPassword.class.getName();

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_forgot_password);
		setHeaderTitle(R.string.pp_reset_password);

		findViewById(R.id.pp_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Nothing opens while validation fails; the toast from validateEmail says why.
		findViewById(R.id.pp_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ( validateEmail() ) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.example/forgotPassword.html"));
					startActivity(i);
				}
			}
		});

        // Tracking is best effort: any exception is logged and the screen works without it. The
        // product id is sent only when the intent's product id matches a catalog product.
        try {
            WebView trackingWebView = (WebView) findViewById(R.id.trackingWebView);
            VerveUtils.handleLollipopWebViewChanges(trackingWebView);

            if (trackingWebView != null){
                TrackingLoader loader = new TrackingLoader(SubscriptionClient.getInstance(),getString(R.string.trackingBaseUrl),trackingWebView );
                loader.setSiteId("forgotPassword");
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

	/**
	 * Returns true iff all fields contain valid data, otherwise shows the error messages.
	 */
	private boolean validateEmail() {
		boolean valid;
		TextView email = (TextView) findViewById(R.id.pp_email);
		String value = "" + email.getText();

		String errorMessage = "";
		if ( value.length() < 7 ) {
			errorMessage += getString(R.string.pp_email_too_short) + "\n\n";
		}
		if ( value.length() > 75 ) {
			errorMessage += getString(R.string.pp_email_too_long) + "\n\n";
		}
		if ( !value.matches("[_A-Za-z0-9\\.-]+@.+\\.[a-z]+") ) {
			errorMessage += getString(R.string.pp_invalid_email) + "\n\n";
		}

		valid = errorMessage.length() <= 0;
		if ( !valid ) {
			AppUtils.showToastOnUiThread(this, errorMessage, Toast.LENGTH_LONG);
		}
		return valid;
	}
}
