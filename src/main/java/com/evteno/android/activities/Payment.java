package com.evteno.android.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evteno.android.SubscriptionClient;
import com.evteno.android.c.AppUtils;
import com.garrotor.droid.lockerroom.R;

/**
 * Handle the payment entry screen. 
 */
public class Payment extends CommonActivity {
	
	private static final String TAG = Payment.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_payment);
		setHeaderTitle(R.string.pp_payment);
		
		// attempt the payment submission
		findViewById(R.id.pp_next).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (validateInput()) {
					// Runs on the thread pool so the card submission doesn't wait behind tasks on
					// the serial executor.
					new PaymentSubmitter().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
		
		// return to the previous screen
		findViewById(R.id.pp_back).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Validate the user entered fields before we let them submit.
	 */
	private boolean validateInput() {
		String errorMessage = "";
		
		// if errors so far, show them
		if (errorMessage.length() > 0) {
			AppUtils.showToastOnUiThread(this, errorMessage, Toast.LENGTH_LONG);
			return false;
		} 
		
		return true;
	}
	
	/**
	 * Send the payment information, then start the next step.
	 */
	class PaymentSubmitter extends AsyncTask<String, Void, String>{

		// the user fields
		private String cardNumber = "" + ((TextView) findViewById(R.id.pp_card_number)).getText();
		/**
		 * Captured when the task is constructed on the UI thread. Month and year use the selected
		 * item's text, and no selection gives the string "null".
		 */
		private String cardMonth = "" + ((Spinner) findViewById(R.id.pp_card_month)).getSelectedItem();
		private String cardYear = "" + ((Spinner) findViewById(R.id.pp_card_year)).getSelectedItem();
		private String cardholderName = "" + ((TextView) findViewById(R.id.pp_cardholder_name)).getText();
		private String zipPostal = "" + ((TextView) findViewById(R.id.pp_zip_postal)).getText();
		
		/**
		 * Do it!
		 */
		@Override
		protected String doInBackground(String... params) {
			return submitPayment(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			onPaymentSubmitted(result);
		}
		
		@Override
		protected void onPreExecute() {
			showProgress();
		}
		
		/**
		 * Submit the payment. 
		 * @param params not used
		 * @return message or null
		 */
		protected String submitPayment(String... params) {
			
			// do it!
			return SubscriptionClient.getInstance().addCard(cardNumber, 
					cardMonth, cardYear, cardholderName, zipPostal);
		}
		
		
		/**
		 * Handle responses from submitting the payment.
		 * @param response the error message or null
		 */
		protected void onPaymentSubmitted(String response) {
			hideProgress();
			if (response == null) {
				// A null response means the card was accepted. Only then does the finalizing task
				// run.
				new PaymentFinalizer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			} else {
				// Otherwise the returned text is shown as the error.
				AppUtils.showToastOnUiThread(Payment.this, response, Toast.LENGTH_LONG);
			}
		}
	}
}
