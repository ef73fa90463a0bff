/*
 * Shows the paywall cover: a WebView with the sign-in status, any authorization message and the
 * border message, plus buttons to dismiss, see products, or sign in or out. On create it reads an
 * access status code from the intent and starts CoverLoader. CoverLoader waits up to three seconds
 * on a background thread for the client's border, then stores its message in the content field.
 * renderCover reads the content and errorCode fields and rebuilds the view. It runs once at start,
 * again when content arrives, after sign-out and after some sign-in results. A successful sign-in
 * closes the screen.
 */
package com.evteno.android.activities;

import android.content.Intent;
import android.os.AsyncTask;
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
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

/**
 * Cover is an activity that shows the metered wall information, together with
 * the sign in/sign out option and the product options.
 */
public class Cover extends CommonActivity {

	private static final String TAG = Cover.class.getName();
	public static int SIGN_IN_REQUEST = 111;
	public static int PRODUCT_LIST_REQUEST = 222;

	private String content;
	private int errorCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_cover);
		setHeaderTitle(R.string.pp_subscribe_now);
		
		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt yields 0 when the key is absent, and 0 matches none of the codes checked
		// in renderCover, so no authorization message is shown.
		errorCode = bundle == null ? 0 : bundle.getInt(EXTRA_ACCESS_STATUS);
		
		// The empty string argument is ignored by fetchContent. The thread pool executor lets the
		// wait run without queuing behind other AsyncTasks.
		new CoverLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

		findViewById(R.id.pp_no_thanks).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		findViewById(R.id.pp_see_options).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(Cover.this, ProductList.class);
				intent.putExtra(EXTRA_CONTENT_ID, contentId);
				startActivityForResult(intent, PRODUCT_LIST_REQUEST);
			}
		});
		
		// This first render runs before the loader finishes, so content is still null and only the
		// sign-in section shows; showContent renders again once the message arrives.
		renderCover();

		// install the tracking
		try {

			WebView webView = (WebView) findViewById(R.id.trackingWebView);

			VerveUtils.handleLollipopWebViewChanges(webView);

			// Tracking is only installed when the layout provides a trackingWebView.
			if (webView != null) {
				TrackingLoader loader = new TrackingLoader(SubscriptionClient.getInstance(), getString(R.string.trackingBaseUrl),
						webView);

				loader.setSiteId("cover");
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
	 * Render the cover page.
	 */
	private void renderCover() {

		// check the no thanks option
		TextView noThanks = (TextView) findViewById(R.id.pp_no_thanks);
		noThanks.setText(R.string.pp_no_thanks);
		// When the border exists and reports stop, the No thanks button is hidden, leaving no
		// button that only dismisses the cover.
		if (SubscriptionClient.getInstance().hasBorder() && SubscriptionClient.getInstance().getBorder().getStop()) {
			noThanks.setVisibility(View.GONE);
		}

		// set the sign in/sign out field up
		TextView signInOut = (TextView) findViewById(R.id.pp_sign_in);
		// A null session token is treated as signed out.
		String token = SubscriptionClient.getInstance().getSessionToken();
		String info = "";
		if (token == null) {
			signInOut.setText(R.string.pp_sign_in);
			signInOut.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Cover.this, SignIn.class);
					intent.putExtra(EXTRA_CONTENT_ID, contentId);
					startActivityForResult(intent, SIGN_IN_REQUEST);
				}
			});
		} else {
			// The token is HTML-encoded because it is placed inside markup that the WebView
			// renders.
			String signedIn = "<P><center><b>" + getString(R.string.pp_signed_in_as) + " " + TextUtils.htmlEncode(token) + "</b></center></P><HR/>";
			String authInfo = "";

			// The status code picks the explanation; any other value, including the default 0,
			// leaves authInfo empty and produces an empty paragraph.
			if (errorCode == 11) {
				authInfo = getString(R.string.pp_not_authorized_server);
			} else if (errorCode == 44) {
				authInfo = getString(R.string.pp_not_authorized_threshold);
			} else if (errorCode == 55) {
				authInfo = getString(R.string.pp_not_authorized_expired);
			}
			info = signedIn + "<P>" + authInfo + "</P><HR/>";
			signInOut.setText(R.string.pp_sign_out);
			signInOut.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SubscriptionClient.getInstance().logout();
					AppUtils.showToastResource(Cover.this, R.string.pp_signed_out);
					// Re-rendering rebuilds the label, the click listener and the header from the
					// current session state.
					renderCover();
				}
			});
		}

		// show the cover contents
		WebView webView = (WebView) findViewById(R.id.pp_cover_web);
		
		VerveUtils.handleLollipopWebViewChanges(webView);
		
		// The border message is inserted as raw HTML after the sign-in section; a null content
		// becomes an empty string.
		webView.loadDataWithBaseURL("local", "<html><head></head><body>" + info + (content == null ? "" : content) + "</body></html>", "text/html",
				"utf-8", null);

	}

	/**
	 * Process the response from the sign in activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only sign-in results are handled here; product list results go only to the superclass.
		if (requestCode == SIGN_IN_REQUEST) {
			if (resultCode == RESULT_OK) {
				// RESULT_OK without a session token re-renders instead of closing, so the user
				// stays on the cover.
				if (SubscriptionClient.getInstance().hasSessionToken()) {
					AppUtils.showToast(this, getString(R.string.pp_signed_in));
					finish();
				} else {
					renderCover();
				}
			} else if (resultCode == SignIn.authorizedResult) {
				this.renderCover();
				AppUtils.showToast(this, getString(R.string.pp_not_authorized));
			}
		}
	}

	/**
	 * Fetch the cover contents
	 */
	class CoverLoader extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Runs on a worker thread. onPostExecute then delivers the result on the UI thread,
			// which is why showContent may touch views.
			return fetchContent(params);
		}

		@Override
		protected void onPostExecute(String content) {
			showContent(content);
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		/**
		 * Fetch the cover content.
		 * 
		 * @param params
		 *            not used
		 * @return the cover content
		 */
		protected String fetchContent(String... params) {
			// wait up to three seconds for the border to become available
			long start = System.currentTimeMillis();
			long now = System.currentTimeMillis();
			// Busy-waits until a border exists or 3000 ms pass. Without a border there is no
			// message, and null is returned.
			while (((now - start) < 3000) && !SubscriptionClient.getInstance().hasBorder()) {
				now = System.currentTimeMillis();
			}
			// The loop can end by timeout, so hasBorder is checked again; without a border, null
			// is returned.
			return SubscriptionClient.getInstance().hasBorder() ? SubscriptionClient.getInstance().getBorder().getMessage() : null;
		}

		/**
		 * Display the cover content.
		 * 
		 * @param coverContent
		 *            the HTML content to display
		 */
		protected void showContent(String coverContent) {
			hideProgress();
			// The message is kept in the activity field, so later re-renders after sign-in or
			// sign-out still show it.
			content = coverContent;
			renderCover();
		}
	}

}
