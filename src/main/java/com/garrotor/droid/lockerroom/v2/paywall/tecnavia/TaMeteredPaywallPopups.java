/*
 * Shows a paywall page in a WebView inside a popup-sized activity and turns the page's "local"
 * URLs into calls on the MeteredPaywall singleton. onCreate and onNewIntent read the URL,
 * closeEnabled and killPopup extras, hide and shrink the popup container, then loadPaywallUrl
 * shows a progress dialog and starts the load. The WebViewClient sizes and reveals the container
 * when a page finishes. It finishes the activity on a load error, or when 30 seconds pass without
 * the timeout thread being interrupted. The static popupKilled flag, set by a killPopup intent,
 * turns the callbacks and helpers into no-ops. When closing is not allowed, close attempts show an
 * exit dialog whose OK reports ta_killAppFromPaywall to the paywall listener.
 */
package com.garrotor.droid.lockerroom.v2.paywall.tecnavia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.h.paywall.MeteredPaywall;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.util.Hashtable;

/**
 * Tecnavia logic to perform paywall popup interactions
 */
public class TaMeteredPaywallPopups extends Activity implements View.OnTouchListener {

	/**
	 * Static, so it is shared by every instance; only the latest timeout thread is referenced, and
	 * interrupting it cancels its 30-second timeout.
	 */
	static Thread timeoutThread = null;
	/**
	 * Static and reset to false in onCreate and onNewIntent; set to true only by a killPopup
	 * extra.
	 */
	static boolean popupKilled;

	private class TaPaywallPopupWebChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage cmsg) {
			// Returning true marks every console message as handled, so none reaches the default
			// console output.
			return true; // supress debug messages
		}
	}

	private class TaPaywallPopupWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {

			// Once the popup is killed every navigation is swallowed.
			if (popupKilled) {
				return true;
			}

			try {
				// URLs starting with "local" are app callbacks and are never loaded.
				if (url.startsWith("local")) {
					handleLocalUrl(url);
					return true;
				}
				if (url.startsWith("xhttp")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("xhttp", "http")));
					startActivity(intent);
					return true;
				}
			} catch (Exception ignore) {
				// If parsing or starting the activity throws, control falls through and the URL is
				// loaded in this WebView instead.
				ignore.printStackTrace();
			}

			// Every other URL is loaded here, so navigation stays inside the popup.
			view.loadUrl(url);
			return true; // web loading continues in this WebView...
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			if (!popupKilled) {
				// Any certificate error cancels the load while the popup is live.
				handler.cancel();
			}
		}

		@Override
		public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
			if (popupKilled) {
				return;
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any main load error closes the popup after the base handling.
			finish();
		}

		@Override
		public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
			// Keeps at most one running timeout by interrupting the previous one before starting
			// another.
			if (timeoutThread != null) {
				timeoutThread.interrupt();
			}
			timeoutThread = new Thread(new Runnable() {
				int elapsedSeconds = 0;

				public void run() {
					try {
						// Ticks once per second; an interrupt during sleep throws, leaving
						// elapsedSeconds below 30, so the activity is not finished.
						while (!Thread.currentThread().isInterrupted()) {
							if (elapsedSeconds >= 30)
								break;
							Thread.sleep(1000);
							elapsedSeconds++;
						}
					} catch (InterruptedException ignore) {
					}

					// Only a full 30 ticks closes the popup; a thread interrupted after 12 seconds
					// stops with 12 and does nothing.
					if (elapsedSeconds >= 30) {
						finish();
					}
				}
			});

			timeoutThread.start();
		}

		@Override
		public void onLoadResource(final WebView view, String url) {
			if (popupKilled || null == url) {
				return;
			}

			// Resource requests to local URLs trigger the same callbacks as navigations.
			if (url.startsWith("local")) {
				handleLocalUrl(url);
			} else {
				super.onLoadResource(view, url);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			if (popupKilled) {
				return;
			}

			// The page arrived in time, so the pending timeout is cancelled.
			if (timeoutThread != null) {
				timeoutThread.interrupt();
			}

			super.onPageFinished(view, url);

			if (!popupKilled && loadingDialog != null) {
				loadingDialog.dismiss();
			}

			View container = findViewById(R.id.ta_paywall_popup_container);
			// True on the first finish after applyWindowState hid the container. Worked example: a
			// popup of 432 by 432 gives a container of 432 by 367 (432 * .85 = 367.2, truncated)
			// and a WebView of 397 by 332, 35 px smaller each way.
			if (!container.isShown()) {

				RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
						(int) popupWidth,
						(int) (popupHeight * .85));
				containerParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
				container.setVisibility(View.VISIBLE);
				container.setLayoutParams(containerParams);

				View webview = findViewById(R.id.ta_paywall_webview);
				RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(
						(int) popupWidth - 35,
						(int) (popupHeight * .85) - 35);
				webviewParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
				webview.setVisibility(View.VISIBLE);
				webview.setLayoutParams(webviewParams);

				View paywall = findViewById(R.id.ta_paywall);
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics displayMetrics = new DisplayMetrics();
				display.getMetrics(displayMetrics);
				// Re-fits the root to the current display, which may differ from the size read in
				// setupPopupLayout.
				FrameLayout.LayoutParams pwLayoutParams = new FrameLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels);
				paywall.setLayoutParams(pwLayoutParams);
			}

			View closeButton = findViewById(R.id.ta_paywall_close_button);
			if (closeEnabled) {
				closeButton.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the button's layout space while hiding it.
				closeButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	protected WebView myWebView;
	String url;
	protected boolean closeEnabled;
	ProgressDialog loadingDialog;
	/**
	 * Popup size in pixels, computed by setupPopupLayout; zero until then.
	 */
	float popupWidth = 0;
	float popupHeight = 0;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static flag may still be true from an earlier killed popup, so it is cleared first.
		popupKilled = false;
        VerveApplication.getInstance().setBackgroundForExternalActivity();

		Logger.logDebug("tecnavia - popup displayed");

		// A kill request closes immediately without building any layout.
		if (getIntent().getBooleanExtra("killPopup", false)) {
			popupKilled = true;
            finish();
		} else {
			url = getIntent().getStringExtra("URL");

            closeEnabled = getIntent().getBooleanExtra("closeEnabled", false);
			// Order matters: the content view must exist before setupWebView and applyWindowState
			// look up views inside it.
			setupPopupLayout();
			setupWebView();
			applyWindowState(true);
			loadPaywallUrl(url);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back never closes the popup; when closing is allowed it does
		// nothing at all.
		if (!closeEnabled && !popupKilled) {
			showExitDialog();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadingDialog != null)
			loadingDialog.dismiss();

		// Notifications are switched on by TecnaviaPaywallHandler.init and off by deInit.
		if (MeteredPaywall.getInstance().isNotificationsEnabled()) {
			MeteredPaywall.getInstance().listener.ta_onClosePaywall();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Stops the current page and timeout before the activity is reused for the new request.
		myWebView.stopLoading();
		if (timeoutThread != null)
			timeoutThread.interrupt();

		popupKilled = false;

		if (intent.getBooleanExtra("killPopup", false)) {
			popupKilled = true;
			finish();
		} else {
			url = intent.getStringExtra("URL");
            closeEnabled = intent.getBooleanExtra("closeEnabled", false);
			// With refresh false, a container that is already shown keeps its size; the popup size
			// from onCreate is reused.
			applyWindowState(false);
			loadPaywallUrl(url);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// catch the 'press' action-type and test tags of currently touched view
		boolean res = false;
		// The touched view must carry a tag, since its toString is taken unconditionally.
		String tag = v.getTag().toString();
		if( event.getAction() == MotionEvent.ACTION_DOWN) {
			// A press on the view tagged "TaPaywallViewContainer" closes the popup only when
			// closing is allowed; other presses are consumed and non-press events return false.
			if(tag.equals("TaPaywallViewContainer") && closeEnabled) {
				res = false;
				finish();
			}
			else {
				res = true;
			}
		}

		// false for propagate (based on finish())
		return res;
	}

	/**
	 * Closes the popup when allowed, otherwise asks for confirmation; a killed popup ignores the
	 * click.
	 */
	public void paywallCloseButtonClicked(View v) {
		if (!popupKilled) {
			if (closeEnabled) {
				finish();
			} else {
				showExitDialog();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	    // Records this instance's hash as the last activity in the foreground.
	    VerveApplication.getInstance().setLastActivityInForegroundHash(hashCode());
	}

	// Private methods

	private void handleLocalUrl(String url) {

		int queryIndex = url.indexOf('?');
		String query = url.substring(queryIndex + 1);
		Hashtable<String, String> params = parseQuery(query);

		if (popupKilled)
			return;

		// Matched by prefix, so trailing path or query text does not affect which branch runs.
		if (url.startsWith("local://user_login")) {
			MeteredPaywall.getInstance().onUserLoggedIn(params);
		} else if (url.startsWith("local://user_give_up")) {
			MeteredPaywall.getInstance().onUserGiveUp(params);
			finish();
		} else if (url.startsWith("local://user_logout")) {
			MeteredPaywall.getInstance().requestLogout(params);
		} else if (url.startsWith("local://user_remember")) {
			MeteredPaywall.getInstance().rememberUser(params);
		} else if (url.startsWith("local://user_getInfo")) {
			String appId = params.get("app_id");
			if (appId != null && appId != "") {
				String resUrl = MeteredPaywall.getInstance().getLoginInfo(appId);
				// An empty result means there is nothing to load.
				if (!resUrl.equals("")) {
					myWebView.loadUrl(resUrl);
				}
			}

		} else if (url.startsWith("local://session_expired")) {
			MeteredPaywall.getInstance().onSessionExpired(params);
		} else if (url.startsWith("local://login_connection_error")) {
			finish();
		} else if (url.startsWith("local://closeButton")) {
			if (closeEnabled) {
				finish();
			} else {
				showExitDialog();
			}
		}

	}

	/**
	 * Splits on '&' and then '='; pairs without a value are dropped, only the text before a second
	 * '=' is kept and a repeated key keeps its last value, so "a=1&b&c=2=3" gives {a=1, c=2}.
	 * Values are not URL-decoded.
	 */
	private static Hashtable<String, String> parseQuery(String query) {
		String[] queryParams = query.split("&");
		Hashtable<String, String> params = new Hashtable<String, String>();
		String p[];

		for (String param : queryParams) {
			p = param.split("=");
			if (p.length > 1)
				params.put(p[0], p[1]);
		}

		return params;
	}

	private void setupPopupLayout() {

		if (popupKilled)
			return;

		// Must run before setContentView, as window features cannot be requested after content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.ta_paywall);

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		View paywall = findViewById(R.id.ta_paywall);
		paywall.setOnTouchListener(this);
		FrameLayout.LayoutParams pwPameters = new FrameLayout.LayoutParams(
				displayMetrics.widthPixels, displayMetrics.heightPixels);
		paywall.setLayoutParams(pwPameters);

		// The divider scales the popup by screen size and density. Traced cases: large gives 1.5;
		// xlarge at density 1 gives 2.25; normal at density 2 gives 1.5; small at density 2 gives
		// 1.25.
		int size = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		float devider = 1;

		switch (size) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			devider = 1.5f;
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			devider = 1.5f;
			if (displayMetrics.density <= 1)
				devider = .75f + 1.5f;
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
		default:
			if (displayMetrics.density >= 3)
				devider = 1f + .5f;
			else if (displayMetrics.density >= 2) {
				devider = 1f + .25f;
				if (size == Configuration.SCREENLAYOUT_SIZE_NORMAL)
					devider += .25f;
			}
			break;
		}

		int minSizePixels = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);

		// Displays whose shorter side is at most 480 px get a square of 90% of it, so 480 by 800
		// gives 432 by 432.
		if (minSizePixels <= 480) {
			popupWidth = minSizePixels * .9f;
			popupHeight = minSizePixels * .9f;
		} else {
			// Otherwise 1.5 inches times the divider: xdpi 320 with divider 1.5 gives 720 px, cut
			// to 90% of the width if that reaches the full width.
			popupWidth = (displayMetrics.xdpi * 1.5f) * devider;
			if (popupWidth >= displayMetrics.widthPixels)
				popupWidth = displayMetrics.widthPixels * .9f;
			popupHeight = (displayMetrics.ydpi * 1.5f) * devider;
			if (popupHeight > displayMetrics.heightPixels) {
				popupHeight = displayMetrics.heightPixels * .9f;
			}
		}

	}

	private void applyWindowState(boolean refresh) {
		if (popupKilled) {
			return;
		}
		View container = findViewById(R.id.ta_paywall_popup_container);
		// Hides the container at zero size until onPageFinished sizes it; refresh forces this even
		// when the container is shown.
		if (!container.isShown() || refresh) {
			RelativeLayout.LayoutParams tempPam = new RelativeLayout.LayoutParams(
					0, 0);
			tempPam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
			container.setVisibility(View.INVISIBLE);
			container.setLayoutParams(tempPam);
			View closeButton = findViewById(R.id.ta_paywall_close_button);
			closeButton.setVisibility(View.INVISIBLE);
		}

        Window myWindow = getWindow();

        // A closable popup lets touches outside its window reach what lies behind and does not dim
        // it; otherwise it is modal and dims the background.
        if(closeEnabled) {
            myWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            myWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            myWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            myWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
	}

    /**
     * defines handling of webview implementation
     */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {

		if (popupKilled)
			return;

		myWebView = (WebView) findViewById(R.id.ta_paywall_webview);

        VerveUtils.handleLollipopWebViewChanges(myWebView);

		// Colour 0 is fully transparent, so the container shows through around the page.
		myWebView.setBackgroundColor(0);
		myWebView.invalidate();
		myWebView.setWebViewClient(new TaPaywallPopupWebViewClient());
		myWebView.setWebChromeClient(new TaPaywallPopupWebChromeClient());

		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(true);

		myWebView.setVerticalScrollBarEnabled(false);
		myWebView.setHorizontalScrollBarEnabled(false);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
	}

	private void loadPaywallUrl(String url) {
		if (popupKilled)
			return;

		if (url == null) {
			finish();
		}

		// Replaces any earlier dialog, so only one loading dialog is shown.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}

		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage("Loading...");
		// A non-closable popup's loading dialog cannot be dismissed by back or an outside touch;
		// onPageFinished dismisses it.
		if ( !closeEnabled ) {
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
		}
		loadingDialog.show();
		myWebView.loadUrl(url);
	}

	private void showExitDialog() {

		if (popupKilled)
			return;

		AlertDialog exitDialog = new AlertDialog.Builder(TaMeteredPaywallPopups.this)
				.setTitle("")
				.setMessage("Exit?")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// OK reports ta_killAppFromPaywall to the listener before finishing; Cancel
					// only closes the dialog and the popup stays.
					public void onClick(DialogInterface dialog, int which) {
						// finish the current activity
						MeteredPaywall.getInstance().listener.ta_killAppFromPaywall();
						dialog.dismiss();
						dialog.cancel();
						TaMeteredPaywallPopups.this.finish();
					}

				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setCancelable(true).create();
		exitDialog.show();
	}
}
