/*
 * Shows the user's saved payment methods as a radio list plus a separate new-payment button, then
 * either opens Payment or submits. The field selectedIndex is shared by the row radios, the
 * new-payment button and the next button: -1 means nothing chosen, 0 to count-1 is a saved method,
 * and count means a new method. A saved method starts SubmitPaymentTask on the thread pool, and a
 * new method opens Payment. A tracking web view is loaded at the end of onCreate.
 */
package com.evteno.android.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evteno.android.EvteNoClient;
import com.evteno.android.b.TrackingLoader;
import com.evteno.android.c.AppUtils;
import com.evteno.android.model.UserAccount;
import com.garrotor.droid.lockerroom.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChoosePayment extends CommonActivity {
	private static final String TAG = ChoosePayment.class.getName();

	/**
	 * -1 means no choice yet; list.getCount() is reserved for the new-payment button.
	 */
	private int selectedIndex = -1;

	/** List of payment methods */
	ArrayList<HashMap<String, String>> payments;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pp_choose_payment);

		UserAccount u = EvteNoClient.getInstance().getUserInfo();
		setHeaderTitle(u == null ? R.string.pp_no_user_info
				: R.string.pp_choose_payment);

		// Without user info the list is empty and the new-payment button then carries index 0.
		payments = u == null ? new ArrayList<HashMap<String, String>>() : u
				.getPaymentMethods();

		findViewById(R.id.pp_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.pp_next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next only shows a toast until a row or the new-payment button has been picked.
				if (selectedIndex < 0) {
					AppUtils.showToastResource(ChoosePayment.this,
							R.string.pp_please_select);
				} else {
					ListView list = (ListView) findViewById(android.R.id.list);
					// Equality with the row count means the new-payment button was chosen, e.g. 2
					// saved cards and the button stores 2.
					if (selectedIndex == list.getCount()) {
						// new payment method
						Intent i = new Intent(ChoosePayment.this,
								Payment.class);
						startActivityForResult(i, 0);
					} else {
						// Every saved-method choice takes this path; the task is given only an
						// empty string, not the chosen index.
						new SubmitPaymentTask().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, "");
					}
				}
			}
		});

		findViewById(R.id.pp_new_payment_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						ListView list = (ListView) findViewById(android.R.id.list);
						// Stores count as the selection; the button has already checked itself on
						// click.
						updateSelection(list.getCount());// new payment entry
					}
				});

		final ListView lv = (ListView) findViewById(android.R.id.list);
		PaymentAdapter adapter = new PaymentAdapter();
		lv.setAdapter(adapter);
		
		// Tracking errors are caught and logged so the payment screen still opens.
		try {
			WebView webView = (WebView) findViewById(R.id.trackingWebView);
			
			com.garrotor.droid.lockerroom.v2.VerveUtils.handleLollipopWebViewChanges(webView);
			
			if (webView != null) {
				TrackingLoader loader = new TrackingLoader(
						EvteNoClient.getInstance(),
						getString(R.string.trackingBaseUrl), webView);
				loader.setSiteId("chooseAddress");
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
	 * Unchecks only the previous choice. The visible child is found by subtracting the first
	 * visible position from the adapter position, and a row scrolled out of view gives null and is
	 * skipped. getView restores that row's state later from selectedIndex.
	 */
	private void updateSelection(int newSelection) {
		ListView list = (ListView) findViewById(android.R.id.list);

		if (selectedIndex >= 0 && selectedIndex < list.getCount()) {
			View row = list.getChildAt(selectedIndex
					- list.getFirstVisiblePosition());
			if (row != null) {
				RadioButton rb = (RadioButton) row
						.findViewById(R.id.pp_payment_button);
				rb.setChecked(false);
			}
		} else if (selectedIndex == list.getCount()) {
			RadioButton rb = (RadioButton) findViewById(R.id.pp_new_payment_button);
			rb.setChecked(false);
		}
		// Set after the unchecking above, which needs the old value.
		selectedIndex = newSelection;
	}

	/**
	 * Binds each payment map to a row, reading the activity's payments list and selectedIndex.
	 */
	private class PaymentAdapter extends ArrayAdapter<HashMap<String, String>> {

		public PaymentAdapter() {
			super(ChoosePayment.this, R.layout.pp_choose_payment_row,
					payments);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// reuse a given view?
			if (convertView == null) {
				// create a new view of my layout and inflate it in the row
				LayoutInflater inflater = ChoosePayment.this
						.getLayoutInflater();
				convertView = inflater
						.inflate(R.layout.pp_choose_payment_row, null);
			}

			TextView tv = (TextView) convertView
					.findViewById(R.id.pp_payment_text);
			HashMap<String, String> payment = payments.get(position);
			String text = "";
			// Shows the holder, then e.g. "Visa ending in 1234"; absent keys print as null.
			text += payment.get("holder");
			text += "\n" + payment.get("type") + " ending in "
					+ payment.get("lastFour");
			tv.setText(text);

			RadioButton cb = (RadioButton) convertView
					.findViewById(R.id.pp_payment_button);
			// Reset on every bind because recycled rows keep the checked state of their last
			// position.
			cb.setChecked(position == selectedIndex);
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateSelection(position);
				}
			});

			return convertView;
		}

	}

}
