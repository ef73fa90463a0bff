/*
 * Collects a new address, with first and last name prefilled from intent extras, checks it locally
 * and then starts SubmitAddressTask. Each check throws ValidationException, so validateForm stops
 * at the first bad field, shows its message as a long toast and returns false. Country position 1
 * uses the Argentine postal-code and phone rules, and every other country needs a phone of 10 to
 * 25 characters.
 */
package com.evteno.android.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evteno.android.EvteNoClient;
import com.evteno.android.b.TrackingLoader;
import com.evteno.android.c.AppUtils;
import com.evteno.android.validation.LengthValidator;
import com.evteno.android.validation.PatternValidator;
import com.evteno.android.validation.ValidationException;
import com.garrotor.droid.lockerroom.R;

/**
 * Ask user for an address
 * 
 * Validate the form locally, then submit it.
 */
public class ConfirmAddress extends CommonActivity {
	/**
	 * Extra keys callers can set to prefill the name fields.
	 */
	public static final String FIRST_NAME = "firstName";
	public static final String LAST_NAME = "lastName";
	static final String TAG = ConfirmAddress.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pp_confirm_address);

		setHeaderTitle(R.string.pp_address_confirmation);

		Bundle b = getIntent().getExtras();
		// Sets the inherited productId from the extras, or null when the intent has none.
		productId = b == null ? null : b
				.getString(CommonActivity.EXTRA_PRODUCT_ID);


		String firstName = b == null ? null : b.getString(FIRST_NAME);
		((TextView) findViewById(R.id.pp_first_name)).setText(firstName);

		String lastName = b == null ? null : b.getString(LAST_NAME);
		((TextView) findViewById(R.id.pp_last_name)).setText(lastName);

		findViewById(R.id.pp_next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Submission runs only after every check has passed.
				if (validateForm()) {
					new SubmitAddressTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
				}
			}
		});

		findViewById(R.id.pp_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		try {
			WebView webView = (WebView) findViewById(R.id.trackingWebView);
			
			com.garrotor.droid.lockerroom.v2.VerveUtils.handleLollipopWebViewChanges(webView);
			
			if (webView != null) {
				TrackingLoader loader = new TrackingLoader(
						EvteNoClient.getInstance(),
						getString(R.string.trackingBaseUrl), webView);
				loader.setSiteId("confirmAddress");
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

	boolean validateForm() {
		try {

			// The checks run in field order, so a bad first name is reported even if later fields
			// are also wrong.
			TextView tvFirstName = (TextView) findViewById(R.id.pp_first_name);
			new LengthValidator(tvFirstName,
					getString(R.string.pp_invalid_first_name)).validate();
			new PatternValidator(tvFirstName,
					getString(R.string.pp_invalid_first_name)).validate();

			TextView tvLastName = (TextView) findViewById(R.id.pp_last_name);
			new LengthValidator(tvLastName,
					getString(R.string.pp_invalid_last_name)).validate();
			new PatternValidator(tvLastName,
					getString(R.string.pp_invalid_last_name)).validate();

			TextView tvAddress = (TextView) findViewById(R.id.pp_address);
			new LengthValidator(tvAddress,
					getString(R.string.pp_invalid_address)).validate();
			TextView tvZipPostal = (TextView) findViewById(R.id.pp_zip_postal);
			new LengthValidator(tvZipPostal,
					getString(R.string.pp_invalid_address)).validate();

			Spinner sState = (Spinner) findViewById(R.id.pp_state_province);
			// Position 0 is rejected, so the first spinner entry acts as an unselected
			// placeholder.
			if (sState.getSelectedItemPosition() < 1) {
				throw new ValidationException(
						getString(R.string.pp_invalid_stateprovince));
			}

			Spinner sCountry = (Spinner) findViewById(R.id.pp_country);
			if (sCountry.getSelectedItemPosition() < 1) {
				throw new ValidationException(
						getString(R.string.pp_invalid_country));
			} else if (sCountry.getSelectedItemPosition() == 1) {
				// Argentina
				validateArgentinaAddress();
			} else {
				// Everywhere else, unspecified rules
				String phone = String.valueOf(((TextView) findViewById(R.id.pp_phone))
						.getText());
				if (phone == null) {
					throw new ValidationException(
							getString(R.string.pp_invalid_phone));
				}

				// Counts every character typed, including spaces and dashes, e.g. "555-123-4567"
				// has 12 and passes.
				if (!isInRange(10, 25, phone.length())) {
					throw new ValidationException(
							getString(R.string.pp_invalid_phone));
				}
			}

		} catch (ValidationException e) {
			AppUtils.showToastOnUiThread(this, e.getMessage(),
					Toast.LENGTH_LONG);
			return false;
		}
		return true;
	}

	/**
	 * The postal code must be one letter, four digits and three letters, e.g. B1234ABC. The phone
	 * must be 6 to 25 characters long.
	 */
	private void validateArgentinaAddress() throws ValidationException {
		String zipPostal = String.valueOf(((TextView) findViewById(R.id.pp_zip_postal))
				.getText());
		if (zipPostal == null
				|| !zipPostal.matches("^[a-zA-Z][0-9]{4}[a-zA-Z]{3}$")) {
			throw new ValidationException(
					getString(R.string.pp_invalid_argentina_postal));
		}
		String phone = String.valueOf(((TextView) findViewById(R.id.pp_phone))
				.getText());
		if (phone == null) {
			throw new ValidationException(
					getString(R.string.pp_invalid_argentina_phone));
		}
		if (!isInRange(6, 25, phone.length())) {
			throw new ValidationException(
					getString(R.string.pp_invalid_argentina_phone));
		}

	}

	/**
	 * Both bounds are inclusive: isInRange(10, 25, 10) is true and isInRange(10, 25, 26) is false.
	 */
	private boolean isInRange(int min, int max, int val) {
		return min <= val && val <= max;
	}
}
