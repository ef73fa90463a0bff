/*
 * Shows the subscription confirmation: an HTML table in a WebView with the user's email, account,
 * name and product. For paid products the table also lists the last payment method and the next
 * bill date. A receipt line is formatted from the product fee. Every user and product value goes
 * through htmlText before it is put into markup. The close button returns FINISH_RESULT_CODE to
 * the caller. If no product is selected or no user info is available, a toast is shown and the
 * fields are left empty.
 */
package com.evteno.android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.TextView;

import com.evteno.android.SubscriptionClient;
import com.evteno.android.b.TrackingLoader;
import com.evteno.android.c.AppUtils;
import com.evteno.android.model.UserAccount;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.util.HashMap;

/**
 * Handle the subscription confirmation screen. 
 */
public class PaymentConfirmation extends CommonActivity {
	
	private static final String TAG = PaymentConfirmation.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_payment_confirmation);
		setHeaderTitle(R.string.pp_confirmation);
		
		findViewById(R.id.pp_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The result is set before finish so the launching activity receives
				// FINISH_RESULT_CODE.
				setResult(FINISH_RESULT_CODE);
				finish();
			}
		});
		
		// populate the fields of the confirmation
		if (getSelectedProduct() == null) {
			// The screen stays open with its fields unfilled; only the close button still works.
			AppUtils.showToastResource(this, R.string.pp_please_select);
		} else {
			UserAccount userInfo = SubscriptionClient.getInstance().getUserInfo();
			if (userInfo == null) {
				AppUtils.showToastResource(this, R.string.pp_unknown_user);
			} else {
			
				// load the user information
				WebView infoTable = (WebView) findViewById(R.id.pp_payment_table);
				VerveUtils.handleLollipopWebViewChanges(infoTable);

				String content = "<table width=\"100%\">";
				content += "<tr><td><b>" + getString(R.string.pp_payment_email) + "</b></td><td align='right'>" + htmlText(userInfo.getEmail()) + "</td></tr>";
				content += "<tr><td><b>" + getString(R.string.pp_payment_account) + "</b></td><td align='right'>" + htmlText(userInfo.getAccountId()) + "</td></tr>";
				content += "<tr><td><b>" + getString(R.string.pp_payment_name) + "</b></td><td align='right'>" + htmlText(userInfo.getFullName()) + "</td></tr>";
				content += "<tr><td><b>" + getString(R.string.pp_payment_product) + "</b></td><td align='right'>" + htmlText(getSelectedProduct().getName())
						 + "</td></tr>";
				// Free products skip the payment method and billing date rows.
				if (!getSelectedProduct().isFree()) {
					HashMap<String, String> card = userInfo.getLastPaymentMethod();
					HashMap<String, String> subscription = userInfo.getLastSubscription();
					// Without a subscription the date shows "n/a"; a subscription map that lacks
					// nextBillingDate yields null, which htmlText renders as "null".
					String billDate = (subscription == null) ? "n/a" : subscription.get("nextBillingDate");
					// The card map is read without a null check, so paid products need a last
					// payment method on the account.
					content += "<tr><td><b>" + getString(R.string.pp_payment_method) + "</b></td><td align='right'>"
							+ htmlText(card.get("type")) + " ending in " + htmlText(card.get("lastFour")) + "</td></tr>"; 
					content += "<tr><td><b>" + getString(R.string.pp_payment_bill_date) + "</b></td><td align='right'>" + htmlText(billDate) + "</td></tr>";
				}
				content += "</table>";
				
				infoTable.loadDataWithBaseURL("local", "<html><head></head><body>" + content + "</body></html>", "text/html", "utf-8", null);
				
				
				// load the receipt message
				TextView receipt = (TextView) findViewById(R.id.pp_payment_receipt);
				// The format string receives the product fee and a fixed 0.0 as its second
				// argument.
				String text = String.format(getString(R.string.pp_payment_receipt), 
						getSelectedProduct().getFee(), 0.0);
				receipt.setText(text);
				
				// install the tracking
				try {

					WebView webView = (WebView) findViewById(R.id.trackingWebView);
					
					VerveUtils.handleLollipopWebViewChanges(webView);
					
					if (webView != null) {
						TrackingLoader loader = new TrackingLoader(SubscriptionClient.getInstance(), getString(R.string.trackingBaseUrl),
								webView);
						loader.setSiteId("paymentConfirmation");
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
		}
	}

	/**
	 * Encode a plain text value for inclusion in HTML.
	 */
	private static String htmlText(Object value) {
		// String.valueOf turns a null value into the text "null" before encoding, so a missing
		// field never throws here.
		return TextUtils.htmlEncode(String.valueOf(value));
	}
}
