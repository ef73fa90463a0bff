/*
 * Shows the signed-in user's saved addresses as a radio list plus a separate new-address button,
 * then sends checkout to its next step. The field selectedIndex is shared by the row radios, the
 * new-address button and the next button: -1 means nothing chosen, 0 to count-1 is a saved
 * address, and count (one past the last row) means a new address. The next button routes a new
 * address to ConfirmAddress and a missing user to CreateAccount. A free product goes straight to
 * SubmitPaymentTask, and any other product goes to ChoosePayment or Payment depending on whether
 * saved payment methods exist. A tracking web view is loaded at the end of onCreate.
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

public class ChooseAddress extends CommonActivity {
	private static final String TAG = ChooseAddress.class.getName();

	/**
	 * -1 means no choice yet; the value list.getCount() is reserved for the new-address button.
	 */
	private int selectedIndex = -1;

	/** List of addresses */
	ArrayList<HashMap<String, String>> addresses;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pp_choose_address);

		UserAccount u = EvteNoClient.getInstance().getUserInfo();
		setHeaderTitle(u == null ? R.string.pp_no_user_info
				: R.string.pp_choose_address);

		// With no user info the list stays empty, so the only choice left is the new-address
		// entry, which then has index 0.
		addresses = u == null ? new ArrayList<HashMap<String, String>>() : u
				.getAddresses();

		findViewById(R.id.pp_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.pp_next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next does nothing but show a toast until updateSelection has stored a
				// non-negative index.
				if (selectedIndex < 0) {
					AppUtils.showToastResource(ChooseAddress.this,
							R.string.pp_please_select);
				} else {
					ListView list = (ListView) findViewById(android.R.id.list);
					// Equality with the row count means the new-address button was picked, e.g.
					// with 3 saved addresses the button stores 3.
					if (selectedIndex == list.getCount()) {
						// new address
						Intent i = new Intent(ChooseAddress.this,
								ConfirmAddress.class);
						startActivityForResult(i, 0);
					} else {
						// user selected an address
						UserAccount u = EvteNoClient.getInstance()
								.hasSessionToken() ? EvteNoClient
								.getInstance().getUserInfo() : null;

						// could be a guest check out, go to create account
						if (u == null) {
							Intent i = new Intent(ChooseAddress.this,
									CreateAccount.class);
							startActivityForResult(i, 0);
							// Returning here keeps the free/paid branch below from dereferencing a
							// null user.
							return;
						}

						// Free products (see Product.isFree) skip payment entry and submit
						// directly; the thread-pool executor keeps the task from queuing behind
						// other AsyncTasks on the default serial executor.
						if (getSelectedProduct().isFree()) {
							new SubmitPaymentTask().executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, "");
						} else {
							// go to next page
							Intent intent = new Intent(ChooseAddress.this,
									u.hasPaymentMethods() ? ChoosePayment.class
											: Payment.class);
							// The content and product ids held by CommonActivity are passed on as
							// extras to the payment screen.
							intent.putExtra(EXTRA_CONTENT_ID, contentId);
							intent.putExtra(EXTRA_PRODUCT_ID, productId);
							startActivityForResult(intent, 0);
						}
					}
				}
			}
		});

		findViewById(R.id.pp_new_address_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						ListView list = (ListView) findViewById(android.R.id.list);
						// The button checks itself when clicked; updateSelection only unchecks the
						// previous choice and records count as the new index.
						updateSelection(list.getCount());// new address entry
					}
				});

		final ListView lv = (ListView) findViewById(android.R.id.list);
		AddressAdapter adapter = new AddressAdapter();
		lv.setAdapter(adapter);

		// Tracking failures are caught and logged so they cannot stop the screen from opening.
		try {
			WebView webView = (WebView) findViewById(R.id.trackingWebView);

			// This is called before the null check below, so it also receives a null web view when
			// the layout has none.
			com.garrotor.droid.lockerroom.v2.VerveUtils
					.handleLollipopWebViewChanges(webView);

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
	 * Only the old choice is cleared here; the newly clicked radio has already checked itself. The
	 * child index is the adapter position minus the first visible position, e.g. selection 7 with
	 * row 5 at the top is child 2. A row scrolled off screen gives null and is skipped, and
	 * getView later restores its state from selectedIndex.
	 */
	private void updateSelection(int newSelection) {
		ListView list = (ListView) findViewById(android.R.id.list);

		if (selectedIndex >= 0 && selectedIndex < list.getCount()) {
			View row = list.getChildAt(selectedIndex
					- list.getFirstVisiblePosition());
			if (row != null) {
				RadioButton rb = (RadioButton) row
						.findViewById(R.id.pp_address_button);
				rb.setChecked(false);
			}
		} else if (selectedIndex == list.getCount()) {
			RadioButton rb = (RadioButton) findViewById(R.id.pp_new_address_button);
			rb.setChecked(false);
		}
		// Assigned last so the branches above still see the previous selection.
		selectedIndex = newSelection;
	}

	/**
	 * Binds each address map to a row, reading the activity's addresses list and selectedIndex
	 * directly.
	 */
	private class AddressAdapter extends ArrayAdapter<HashMap<String, String>> {

		public AddressAdapter() {
			super(ChooseAddress.this, R.layout.pp_choose_address_row,
					addresses);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// reuse a given view?
			if (convertView == null) {
				// create a new view of my layout and inflate it in the row
				LayoutInflater inflater = ChooseAddress.this
						.getLayoutInflater();
				convertView = inflater
						.inflate(R.layout.pp_choose_address_row, null);
			}

			TextView tv = (TextView) convertView
					.findViewById(R.id.pp_address_text);
			// The text is built as name, line1, optional line2, "city state postal", then phone; a
			// missing key is printed as the word null by string concatenation.
			HashMap<String, String> address = addresses.get(position);
			String text = "";
			text += address.get("fullName");
			text += "\n" + address.get("line1");
			// line2 is added only when it holds non-whitespace text.
			if (address.get("line2") != null
					&& address.get("line2").trim().length() > 0) {
				text += "\n" + address.get("line2");
			}
			text += "\n" + address.get("city") + " " + address.get("state")
					+ " " + address.get("postal");
			text += "\n" + address.get("phone");
			tv.setText(text);

			RadioButton cb = (RadioButton) convertView
					.findViewById(R.id.pp_address_button);
			// Recycled rows keep their old checked state, so it is reset from selectedIndex on
			// every bind.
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
