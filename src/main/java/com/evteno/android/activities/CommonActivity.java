/*
 * Shared base for the subscription flow screens: it reads the content and product ids from the
 * launching intent, shows the header title and a logo taken from the catalog, and routes the user
 * to the account, address, payment or confirmation screens. Background work runs in AsyncTasks
 * that show the progress view first, call SubscriptionClient off the UI thread, then hide progress
 * and either toast an error string or start the next screen. The productId field is shared state:
 * continueWithProduct may overwrite it, and SubscribeTask subscribes to whatever it holds. Every
 * screen is started for a result, so FINISH_RESULT_CODE can unwind the whole chain.
 */
package com.evteno.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evteno.android.SubscriptionClient;
import com.evteno.android.c.AppUtils;
import com.evteno.android.model.Offer;
import com.evteno.android.model.Product;
import com.evteno.android.model.ResponseBody;
import com.evteno.android.model.UserAccount;
import com.garrotor.droid.lockerroom.R;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public abstract class CommonActivity extends BaseActivity {
	/**
	 * Dialog id that subclasses pass to showDialog; SignIn requests it when a sign-in fails.
	 */
	public static final int ERROR_DIALOG_ID = -111;
	/**
	 * Result code that unwinds the flow. When a child finishes with it, onActivityResult sets the
	 * same code and finishes, so each parent closes in turn. For example, A starts B, B starts C,
	 * and C finishes with -999: B closes, then A.
	 */
	public static int FINISH_RESULT_CODE = -999;
	
	/**
	 * Id of the product chosen in the flow, either from the intent extra or as set by
	 * continueWithProduct; getSelectedProduct and SubscribeTask both read it.
	 */
	protected String productId;
	protected String contentId;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras are null when the activity is started without any, and then both ids stay null.
		Bundle extras = getIntent().getExtras();
		contentId = extras == null ? null : extras.getString(EXTRA_CONTENT_ID);
		productId = extras == null ? null : extras.getString(EXTRA_PRODUCT_ID);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other result codes are ignored, so a child closed with back leaves this screen open.
		if ( resultCode == FINISH_RESULT_CODE ) {
			setResult(FINISH_RESULT_CODE);
			finish();
		}
	}
	
	void setHeaderTitle(int resId) {
		setHeaderTitle(getString(resId));
	}

	void setHeaderTitle(String title) {
		TextView header = (TextView) findViewById(R.id.header_title);
		if ( header != null ) {
			header.setText(title);
		}
		
		// Each title change starts a new logo fetch on the shared thread pool, so the header logo
		// appears after the title.
		LogoLoadTask task = new LogoLoadTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	class LogoLoadTask extends AsyncTask<Void, Integer, Bitmap> {
		/* (non-Javadoc)
	    * @see android.os.AsyncTask#doInBackground(Params[])
	    */
		@Override
		protected Bitmap doInBackground(Void... params) {
			return fetchLogo(params);
		}

		/**
		 * Runs off the UI thread. It takes the logo URL from the catalog, opens it with
		 * URL.getContent and decodes the stream. With no catalog it returns null at once; a bad
		 * URL or a failed download is logged and also gives null.
		 */
		protected Bitmap fetchLogo(Void... params) {
			Offer offer = getCatalog();
			if ( offer == null ) {
				return null;
			}

			Bitmap bitmap = null;
			InputStream is = null;
			try {
				URL imageUrl = new URL(offer.getLogoUrl());
				is = (InputStream) imageUrl.getContent();
				bitmap = BitmapFactory.decodeStream(is);
			} catch ( Exception e ) {
				AppUtils.logError(e, "Setting logo image to " + offer.getLogoUrl());
			} finally {
				// The stream is closed whether decoding worked or not; a failure to close is
				// ignored, since the bitmap is already decoded or null by then.
				if ( is != null ) {
					try {
						is.close();
					} catch ( Exception e ) {
						// nothing more to release
					}
				}
			}
			return bitmap;
		}

		/* (non-Javadoc)
	    * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	    */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			showLogo(bitmap);
		}

		/**
		 * Called on the UI thread from onPostExecute; a null bitmap leaves the header logo as it
		 * was.
		 */
		protected void showLogo(Bitmap bitmap) {
			if ( bitmap != null ) {
				ImageView logo = (ImageView) findViewById(R.id.header_logo);
				logo.setImageBitmap(bitmap);
			}
		}
	}
	
	public void showProgress() {
		View progress = findViewById(R.id.progress);
		if ( progress != null ) {
			progress.setVisibility(View.VISIBLE);
		}
	}

	public void hideProgress() {
		View progress = findViewById(R.id.progress);
		if ( progress != null ) {
			progress.setVisibility(View.GONE);
		}
	}

	public boolean isSignedIn() {
		return SubscriptionClient.getInstance().hasBorder();
	}

	/** Returns the offer catalog. */
	public Offer getCatalog() {
		return SubscriptionClient.getInstance().getBorder();
	}

	/** Gets the product from the catalog that matches the selected productId. */
	public Product getSelectedProduct() {
		// Compares ids ignoring case and returns the first match; a null productId or no match
		// gives null.
		if ( productId != null ) {
            for (Product product : getCatalog().getProducts()) {
                if (productId.equalsIgnoreCase(product.getId()))
                    return product;
            }
		}
		return null;
	}

	/** Returns the access status. */
	public ResponseBody getAccessStatus() {
		return ResponseBody.of(SubscriptionClient.getInstance().getZoneId());
	}

	/**
	 * Picks the next screen in a fixed order. No session token or no user info goes to
	 * CreateAccount, and a print-confirmation product goes to address choice or entry. A free
	 * product subscribes at once. Anything else, including a null product with a known user, goes
	 * to payment choice or entry.
	 */
	public void continueWithProduct(Product selectedProduct) {
		// prompt for registration if no user info is available
		UserAccount user = null;
		if ( SubscriptionClient.getInstance().hasSessionToken() ) {
			user = SubscriptionClient.getInstance().getUserInfo();
		}

		Intent intent = null;
		if ( user == null ) {
			// the user hasn't registered yet
			intent = new Intent(this, CreateAccount.class);
		}
		else if ( selectedProduct != null && selectedProduct.isPrintConfirmation() ) {
			if ( user.hasAddresses() ) {
				intent = new Intent(this, ChooseAddress.class);
			}
			else {
				intent = new Intent(this, ConfirmAddress.class);
			}
		}
		else if ( selectedProduct != null && selectedProduct.isFree() ) {
			// subscribe without payment method
			productId = selectedProduct.getId();
			// The field is overwritten just before this because SubscribeTask subscribes to
			// productId, not to its argument; hasAddress stays false, so no address is linked.
			SubscribeTask task = new SubscribeTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			// Returns before the extras step, because no screen is started here; SubscribeTask
			// opens the confirmation itself.
			return;
		}
		else {
			// subscribe with payment method
			if ( user.hasPaymentMethods() ) {
				intent = new Intent(this, ChoosePayment.class);
			}
			else {
				intent = new Intent(this, Payment.class);
			}
		}

		// Every screen started here gets the content id and the product id, which may be null. It
		// is started for a result so that FINISH_RESULT_CODE can come back.
		intent.putExtra(EXTRA_CONTENT_ID, contentId);
		intent.putExtra(EXTRA_PRODUCT_ID, selectedProduct == null ? null : selectedProduct.getId());
		startActivityForResult(intent, 0);
	}

	/**
	 * Saves the print address typed into the form, then goes on like continueWithProduct does
	 * after the address step.
	 */
	class SaveAddressTask extends AsyncTask<String, Integer, String> {
		Integer addressId = null;
		/**
		 * These field initializers run when the task is constructed on the UI thread, so the form
		 * is read there and doInBackground only uses the copied strings. Prefixing with an empty
		 * string turns each CharSequence into a String.
		 */
		String firstName = "" + ((TextView) findViewById(R.id.pp_first_name)).getText();
		String lastName = "" + ((TextView) findViewById(R.id.pp_last_name)).getText();
		String companyName = "" + ((TextView) findViewById(R.id.pp_company_name)).getText();
		String address = "" + ((TextView) findViewById(R.id.pp_address)).getText();
		String city = "" + ((TextView) findViewById(R.id.pp_city)).getText();
		String state = "" + ((Spinner) findViewById(R.id.pp_state_province)).getSelectedItem();
		String zipPostal = "" + ((TextView) findViewById(R.id.pp_zip_postal)).getText();
		String phone = "" + ((TextView) findViewById(R.id.pp_phone)).getText();
		int countryPosition = ((Spinner) findViewById(R.id.pp_country)).getSelectedItemPosition();
		/**
		 * The code is looked up by spinner position, so pp_country_codes must list codes in the
		 * same order as the entries of the country spinner.
		 */
		String countryCode = getResources().getStringArray(R.array.pp_country_codes)[countryPosition];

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
			return saveAddress(params);
		}

		protected String saveAddress(String... params) {
			String errorMessage = null;
            try {
            	// the result may include the address id
            	JSONObject json = SubscriptionClient.getInstance().addPrintAddress(
						firstName, lastName, companyName, address, city, state, zipPostal, countryCode, phone);
    			// addressId stays null when the response has no address_id, and onAddressSaved
    			// then makes a SubscribeTask that links nothing.
    			if ( json.has("address_id") ) {
    				addressId = json.getInt("address_id");
    			}
            }
            catch ( Exception e ) {
            	// Any failure, including one from the client call, is returned as its message;
            	// null means the address was saved.
            	errorMessage = e.getLocalizedMessage();
            }
            return errorMessage;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(String response) {
			onAddressSaved(response);
		}

		protected void onAddressSaved(String response) {
			hideProgress();

			// A null response means success.
			if ( response == null ) {
				// prompt for registration if no user info is available
				UserAccount user = null;
				// A saved address still needs a registered user; without a session token or user
				// info the flow goes to CreateAccount.
				if ( SubscriptionClient.getInstance().hasSessionToken() ) {
					user = SubscriptionClient.getInstance().getUserInfo();
				}

				if ( user == null ) {
					// the user hasn't registered yet
					Intent intent = new Intent(CommonActivity.this, CreateAccount.class);
					startActivityForResult(intent, 0);
					return;
				}

				// Free products subscribe directly and link the returned address when there is
				// one; other products go to payment.
				if ( getSelectedProduct().isFree() ) {
					// subscribe without payment method
					SubscribeTask task = new SubscribeTask();
					if ( addressId != null ) {
			    		task.setAddressId(addressId);
			    		task.setHasAddress(true);
			    	}
					else {
			    		task.setHasAddress(false);
					}
		    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else {
					// subscribe with payment method
					Intent intent = null;
					if ( user.hasPaymentMethods() ) {
						intent = new Intent(CommonActivity.this, ChoosePayment.class);
					}
					else {
						intent = new Intent(CommonActivity.this, Payment.class);
					}

					intent.putExtra(EXTRA_CONTENT_ID, contentId);
					intent.putExtra(EXTRA_PRODUCT_ID, productId);
					startActivityForResult(intent, 0);
				}
			}
			else {
				// A non-null response is the error message from saveAddress.
				AppUtils.showToastOnUiThread(CommonActivity.this, response, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Subscribes to the current productId. When an address is set and the response has sub_id and
	 * no error, the address is linked to the new subscription. Returns null on success, otherwise
	 * the response's error or the exception's message.
	 */
	class SubscribeTask extends AsyncTask<String, Integer, String> {
		/**
		 * addressId is used only when hasAddress is true. Both default to 0 and false, so a task
		 * created without the setters never links an address.
		 */
		int addressId;
		boolean hasAddress;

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
			return subscribe(params);
		}

		protected String subscribe(String... params) {
			// The body is parsed as JSON, so a null or non-JSON body ends in the catch, and its
			// message becomes the result.
			String body = SubscriptionClient.getInstance().subscribe(productId);
			String errorMessage = null;
			try {
				JSONObject json = new JSONObject(body);
				if ( json.has("error") ) {
					return json.optString("error");
				}
				if ( hasAddress && json.has("sub_id")) {
					int subscriptionId = json.getInt("sub_id");
					// A failure while linking also lands in the catch, so the user sees an error
					// even though subscribe returned no error key.
					SubscriptionClient.getInstance().linkPrintAddress(subscriptionId, addressId);
				}
			} catch (Exception e) {
				errorMessage = e.getLocalizedMessage();
			}
			return errorMessage;
		}

		/* (non-Javadoc)
	    * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	    */
		@Override
		protected void onPostExecute(String response) {
			onSubscribed(response);
		}

		/**
		 * Runs on the UI thread. An error is toasted and the user stays on this screen. Success
		 * opens PaymentConfirmation with the same ids, started for a result so a finish code can
		 * unwind the chain.
		 */
		protected void onSubscribed(String response) {
			hideProgress();
			if ( response != null ) {
				AppUtils.showToastOnUiThread(CommonActivity.this, response, Toast.LENGTH_LONG);
			}
			else {
				Intent intent = new Intent(CommonActivity.this, PaymentConfirmation.class);
				intent.putExtra(EXTRA_CONTENT_ID, contentId);
				intent.putExtra(EXTRA_PRODUCT_ID, productId);
				startActivityForResult(intent, 0);
			}
		}

		void setHasAddress(boolean hasAddress) {
			this.hasAddress = hasAddress;
		}

		void setAddressId(int addressId) {
			this.addressId = addressId;
		}
	}

	/** Saves the entered print address, then goes on as SaveAddressTask does. */
	class SubmitAddressTask extends SaveAddressTask {
	}

	/** Subscribes to the selected product with the account's saved address or payment method. */
	class SubmitPaymentTask extends SubscribeTask {
	}

	/** Subscribes to the selected product once the new card is accepted. */
	class PaymentFinalizer extends SubscribeTask {
	}
}
