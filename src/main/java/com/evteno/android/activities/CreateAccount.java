/*
 * Collects new-account details, checks them in stages on the UI thread, and creates the account
 * through SubscriptionClient in a background AsyncTask. Each validation stage reports all of its
 * problems in one toast and stops before the next stage. AccountCreator copies the field values
 * when it is constructed. It calls createAccount off the UI thread and treats a null reply as
 * success, continuing with the selected product. The security question spinner shows a prompt in
 * slot 0, and selecting an item restores the real first question into the shared array. Terms and
 * privacy links open in an external viewer.
 */
package com.evteno.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evteno.android.SubscriptionClient;
import com.evteno.android.b.TrackingLoader;
import com.evteno.android.c.AppUtils;
import com.evteno.android.util.SubscriptionPrefs;
import com.evteno.android.model.Offer;
import com.evteno.android.validation.LengthValidator;
import com.evteno.android.validation.PatternValidator;
import com.evteno.android.validation.ValidationException;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

/**
 * Handle the account creation screen. 
 */
public class CreateAccount extends CommonActivity {
	
 	final static String TAG = CreateAccount.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_create_account);
		setHeaderTitle(R.string.pp_account_creation);
		
		// attempt the account creation
		findViewById(R.id.pp_next).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (validateInput()) {
					// AccountCreator is built here on the UI thread, so its field initializers
					// read the views before the background work starts.
					new AccountCreator().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
		
		// set up the T&C link
		findViewById(R.id.pp_terms_link).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
		        // ACTION_VIEW hands the URL to whatever app handles it, usually a browser, leaving
		        // this activity on the back stack.
		        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.subscriptions.example/readers/terms"));
		        startActivity(intent);
			}
		});
		
		// set up the opt in link
		findViewById(R.id.pp_opt_in_link).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
		        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.subscriptions.example/readers/privacy"));
		        startActivity(intent);
			}
		});
		
		
		// populate the security question
		String[] questions;
		final String firstQuestion;
		// Questions come from the catalog when one is loaded; otherwise the stored default
		// questions are parsed.
		if (getCatalog() != null) {
			questions = getCatalog().getQuestions();
		} else {
			questions = Offer.parseQuestions(SubscriptionPrefs.getDefaultSecurityQuestions());
		}
		// The real first question is saved before slot 0 is overwritten with the prompt text, so
		// it can be put back later.
		firstQuestion = questions[0];
		questions[0] = getString(R.string.pp_security_question);
		Spinner spinner = (Spinner) findViewById(R.id.pp_security_question);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, questions);
		// The adapter is backed by the same array, so later writes to questionsHolder[0] change
		// what slot 0 displays.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
		spinner.setAdapter(adapter);
		final String[] questionsHolder = questions;
		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Every selection event, whichever position, writes the saved first question back
				// into slot 0.
				questionsHolder[0] = firstQuestion;
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// install the tracking
		try {

			WebView webView = (WebView) findViewById(R.id.trackingWebView);
			
			VerveUtils.handleLollipopWebViewChanges(webView);
			
			if (webView != null) {
				TrackingLoader loader = new TrackingLoader(SubscriptionClient.getInstance(), getString(R.string.trackingBaseUrl),
						webView);
				loader.setSiteId("createAccount");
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
	 * Validate the user entered fields before we let them submit.
	 */
	private boolean validateInput() {
		
		Log.d(TAG, "[validateInput] REALLy new validation");

		String errorMessage = "";
		
		TextView emailField = (TextView) findViewById(R.id.pp_email);
		// Concatenating with an empty string turns the CharSequence from the field into a String.
		String email = "" + emailField.getText();
		
		if (email.length() < 7) {
			errorMessage = getString(R.string.pp_email_too_short) + "\n\n";
		}
		if (email.length() > 75) {
			errorMessage += getString(R.string.pp_email_too_long) + "\n\n";
		}
		if (!email.matches("[_A-Za-z0-9\\.-]+@.+\\.[a-z]+")) {
			errorMessage += getString(R.string.pp_invalid_email) + "\n\n";
		}

		TextView passwordField = (TextView) findViewById(R.id.pp_password);
		String password = "" + passwordField.getText();
		
		if (password.length() < 6) {
			errorMessage += getString(R.string.pp_password_too_short) + "\n\n";
		}
		if (password.length() > 20) {
			errorMessage += getString(R.string.pp_password_too_long) + "\n\n";
		}
		// Passwords may contain letters, digits and the listed symbols; a space or any other
		// character fails the whole match.
		if (!password.matches("[_A-Za-z0-9;,!@#%\\&\\$\\*\\(\\)\\-\\|\\+\\.]+")) {
			errorMessage += getString(R.string.pp_invalid_password) + "\n\n";
		}

		// if errors so far, show them
		if (errorMessage.length() > 0) {
			// The first stage stops here, so question, terms, confirmation and name checks report
			// only after email and password pass.
			AppUtils.showToastOnUiThread(this, errorMessage, Toast.LENGTH_LONG);
			return false;
		} 

		String questionAnswer = "" + ((Spinner) findViewById(R.id.pp_security_question)).getSelectedItem();
		
		// The prompt text in slot 0 counts as no question chosen.
		if (getString(R.string.pp_security_question).equals(questionAnswer)) {
			errorMessage += getString(R.string.pp_invalid_security_question) + "\n\n";
		}
		TextView securityAnswer = (TextView) findViewById(R.id.pp_security_answer);
		String answer = "" + securityAnswer.getText();
		// Answers shorter than four characters are rejected.
		if (answer.length() < 4) {
			errorMessage += getString(R.string.pp_invalid_security_answer) + "\n\n";
		}
		
		// again, show any errors unless we are ok so far
		if (errorMessage.length() > 0) {
			AppUtils.showToastOnUiThread(this, errorMessage, Toast.LENGTH_LONG);
			return false;
		}
		
		CheckBox tAndC = (CheckBox) findViewById(R.id.pp_terms_and_conditions);
		if (!tAndC.isChecked()) {
			// This is the last message the stage can add, so no separator is appended.
			errorMessage += getString(R.string.pp_terms_not_checked);
		}
		
		// check for any errors about the terms and conditions
		if (errorMessage.length() > 0) {
			AppUtils.showToastOnUiThread(this, errorMessage, Toast.LENGTH_LONG);
			return false;
		}

		
		// check the email and password match
		TextView confirmEmailField = (TextView) findViewById(R.id.pp_confirm_email);
		if (!String.valueOf(emailField.getText()).equals(String.valueOf(confirmEmailField.getText()))) {
			AppUtils.showToastOnUiThread(this, getString(R.string.pp_invalid_email_nomatch), Toast.LENGTH_LONG);
			return false;
		}
		TextView confirmPasswordField = (TextView) findViewById(R.id.pp_confirm_password);
		if (!String.valueOf(passwordField.getText()).equals(String.valueOf(confirmPasswordField.getText()))) {
			AppUtils.showToastOnUiThread(this, getString(R.string.pp_invalid_password_nomatch), Toast.LENGTH_LONG);
			return false;
		}
		
		// don't let them come in if first or last name are invalid
		try {
			TextView first = (TextView) findViewById(R.id.pp_first_name);
			// Length is checked before pattern. The first validator that fails throws, and its
			// message becomes the toast.
			new LengthValidator(first, getString(R.string.pp_invalid_first_name)).validate();
			new PatternValidator(first, getString(R.string.pp_invalid_first_name)).validate();
			
			TextView last = (TextView) findViewById(R.id.pp_last_name);
			new LengthValidator(last, getString(R.string.pp_invalid_last_name)).validate();
			new PatternValidator(last, getString(R.string.pp_invalid_last_name)).validate();
		} catch (ValidationException e) {
			AppUtils.showToastOnUiThread(this, e.getMessage(), Toast.LENGTH_LONG);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Create the account and proceed if no problems.
	 */
	class AccountCreator extends AsyncTask<String, Void, String>{

		// the user fields
		String firstName = "" + ((TextView) findViewById(R.id.pp_first_name)).getText();
		String lastName = "" + ((TextView) findViewById(R.id.pp_last_name)).getText();
		String email = ""+((TextView) findViewById(R.id.pp_email)).getText();
		String password = ""+((TextView) findViewById(R.id.pp_password)).getText();
		/**
		 * The position is read here on the UI thread; adding one makes slot 0 send "1".
		 */
		int questionIndex = ((Spinner) findViewById(R.id.pp_security_question)).getSelectedItemPosition();
		String questionNumber = ""+(questionIndex + 1);
		String securityAnswer = ""+((TextView) findViewById(R.id.pp_security_answer)).getText();
		/**
		 * Sent as the text "true" or "false".
		 */
		String marketingOptIn = "" + ((CheckBox) findViewById(R.id.pp_marketing_opt_in)).isChecked();
		
		/**
		 * Do it!
		 */
		@Override
		protected String doInBackground(String... params) {
			// Runs on a worker thread using only the values captured at construction, without
			// touching views.
			return createAccount(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			onAccountCreated(result);
		}
		
		@Override
		protected void onPreExecute() {
			showProgress();
		}
		
		/**
		 * Create the account. 
		 * @param params not used
		 * @return error message or null
		 */
		protected String createAccount(String... params) {
			
			// do it!
			return SubscriptionClient.getInstance().createAccount(firstName, lastName, email, password, 
					questionNumber, securityAnswer, marketingOptIn);
		}
		
		
		/**
		 * Handle responses from creating the account.
		 * @param response the error message or null
		 */
		protected void onAccountCreated(String response) {
			hideProgress();
			// A null reply from createAccount means the account was created, so the flow moves on
			// with the product already selected; any other reply is shown as the error text.
			if (response == null) {
				continueWithProduct(getSelectedProduct());
			} else {
				AppUtils.showToastOnUiThread(CreateAccount.this, response, Toast.LENGTH_LONG);
			}
		}
	}
}
