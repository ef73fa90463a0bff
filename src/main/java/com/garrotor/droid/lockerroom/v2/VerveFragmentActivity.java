/*
 * A base activity that takes over every Android lifecycle callback and forwards it to overridable
 * onV* hooks. Each callback first asks the application's CAPI whether the hierarchy is required;
 * in that state onResume only launches the splash screen, and the normal resume work is skipped.
 * Every startActivity variant records whether the target is inside or outside the app's package,
 * and onPause reads and clears that record to log and report why the activity is leaving. A
 * transition animation is chosen in onCreate, applied in onResume, then reset. An optional inner
 * broadcast receiver passes connectivity changes to onNetworkStatusChanged.
 */
package com.garrotor.droid.lockerroom.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.adpreview.AdPreviewScreenShotButtonHandler;
import com.garrotor.droid.lockerroom.v2.facebook.FacebookEventHelper;

import java.util.Locale;

/**
 * Every lifecycle callback is final. Subclasses use the onV* hooks instead, and most of those are
 * skipped while isHierarchyRequired() is true.
 */
public class VerveFragmentActivity extends AppCompatActivity {

	/**
	 * Intent extra key whose value must be the exact name of a TransitionAnimationStates constant,
	 * because onCreate converts it with valueOf, which throws IllegalArgumentException for any
	 * other string.
	 */
	protected static final String APPLY_TRANSITION_ANIMATION = "FragmentActivity.ApplayTransitionAnimation";

	/**
	 * Kept from onCreate so onResume can pass it to showSplashScreenAndReRegister when the
	 * hierarchy is required.
	 */
	private Bundle savedState = null;

	/**
	 * Set by trackLaunchedActivity and cleared only in the matching onPause branch; a pause that
	 * is classified as finishing or as a configuration change leaves it set.
	 */
	private boolean launchedOwnActivity = false;
	private boolean launchedExternalActivity = false;

	/**
	 * Created lazily by enableNetworkStatusHandler and set to null again by
	 * disableNetworkStatusHandler, which onDestroy also calls.
	 */
	private NetworkStatusHandler networkStatusHandler = null;
	/**
	 * Holds the one dialog that showPostalDialog allows on screen; onDestroy dismisses it if it is
	 * still showing.
	 */
	private AlertDialog postalDialog = null;

	/**
	 * Exists only while ad preview is enabled in settings; handleAdPreviewButton creates it or
	 * removes it on each resume.
	 */
	private AdPreviewScreenShotButtonHandler adPreviewButtonHandler;
	protected LiveStreamingItemHandler liveStreamingItemHandler;

	public enum TransitionAnimationStates {
		ANIMATION_NO_TRANSITION, ANIMATION_FULL_SCREEN_FADE, ANIMATION_SLIDE_LEFT, ANIMATION_SLIDE_RIGHT, ANIMATION_POPUP_THEME
	}

	/**
	 * A fresh onCreate replaces this value; after recreation from saved state, this initial
	 * SLIDE_RIGHT value is kept.
	 */
	private TransitionAnimationStates transitionAnimation = TransitionAnimationStates.ANIMATION_SLIDE_RIGHT;
	private boolean isPopupTheme;

	/**
	 * Not cached: each lifecycle callback asks again, so the answer can change between onCreate
	 * and onResume.
	 */
	private boolean isHierarchyRequired() {
		return VerveApplication.getInstance().getCAPI().isHierarchyRequired();
	}

	/**
	 * The bundle argument is not used; the call only starts the splash activity.
	 */
	public void showSplashScreenAndReRegister(Bundle savedInstanceState) {

		startActivity(SplashActivity.createIntent(this));
	}

	public void showFirstCategoryOnNavigationScreen() {
		Intent intent = NavigationActivity.createIntentForReset(this);

		// When already on the navigation screen, the reset intent asks for no animation, so the
		// reset does not slide in.
		if (this instanceof NavigationActivity) {
			intent.putExtra(APPLY_TRANSITION_ANIMATION,
					TransitionAnimationStates.ANIMATION_NO_TRANSITION.name());
		}
		startActivity(intent);
	}

	protected void onVCreate(Bundle savedInstanceState) {
	}

	protected void onVStart() {
	}

	protected void onVActivityResult(int requestCode, int resultCode, Intent data) {
		// Calls the AppCompatActivity implementation directly, which bypasses the final
		// onActivityResult override below and so cannot recurse.
		super.onActivityResult(requestCode, resultCode, data);
	}

    protected void onVActivityResultBeforeRestart(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * The flag is true when a splash ad or an interstitial ad had paused the app. Subclasses that
	 * override this should call super to keep the ad preview button, live streaming item and
	 * paused flag up to date.
	 */
	protected void onVResume(boolean resumedAfterFullscreenAd) {
		if (VerveApplication.getInstance().isWeatherRefreshNeeded()) {
			VerveApplication.getInstance().getCAPI().loadWsiWeatherData(false, null);
		}

		handleAdPreviewButton();

		initLiveStreamingItem();
		paused = false;
	}

	protected void handleAdPreviewButton() {
		if (SettingsManager.getInstance().isAdPreviewEnabled()) {
			if (adPreviewButtonHandler == null) {
				adPreviewButtonHandler = new AdPreviewScreenShotButtonHandler(this);
				adPreviewButtonHandler.createButton();
			}
			adPreviewButtonHandler.showButton(SettingsManager.getInstance().isShowAdPreviewScreenshotButton());
		} else {
			if (adPreviewButtonHandler != null) {
				adPreviewButtonHandler.removeButton();
			}
			adPreviewButtonHandler = null;
		}
	}

	protected void onVSaveInstanceState(Bundle outState) {

	}

	protected void onVRestoreInstanceState(Bundle savedInstanceState) {

	}

	/**
	 * The button position is stored only while ad preview and the screenshot button are both
	 * enabled and the handler exists.
	 */
	protected void onVPause() {
		if (SettingsManager.getInstance().isAdPreviewEnabled()) {
			if (SettingsManager.getInstance().isShowAdPreviewScreenshotButton()) {
				if (adPreviewButtonHandler != null) {
					adPreviewButtonHandler.storePosition();
				}
			}
		}

		paused = true;
	}

	protected void onVStop() {
	}

	protected void onVDestroy() {
	}

	@Override
	final protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The app locale is applied before the theme and the subclass layout, so resources loaded
		// in onVCreate use it.
		handleDefaultLocale(this);

		savedState = savedInstanceState;

		// The intent extra is read only on a fresh start, not when the activity is recreated from
		// saved state.
		if (savedInstanceState == null) {
			if (getIntent().hasExtra(APPLY_TRANSITION_ANIMATION)) {
				transitionAnimation = TransitionAnimationStates.valueOf(
						getIntent().getStringExtra(APPLY_TRANSITION_ANIMATION));
			} else {
				transitionAnimation = TransitionAnimationStates.ANIMATION_SLIDE_LEFT;
			}
		}

		// Popup-themed activities skip the app theme, and their animation is forced to
		// ANIMATION_POPUP_THEME, which applyTransitionAnimation leaves alone.
		isPopupTheme = isPopupThemeActivity();
		if (!isPopupTheme) {
			setTheme(VerveUtils.getAppThemeId());
		} else {
			transitionAnimation = TransitionAnimationStates.ANIMATION_POPUP_THEME;
		}
		VerveApplication.getInstance().setPausedForInterstitialAd(false);

		Logger.logDebug("onCreate - " + getClass().getSimpleName());

		if (!isHierarchyRequired()) {
			onVCreate(savedInstanceState);

			// The logo is looked up after onVCreate, because findViewById only finds it once the
			// subclass has set a layout that contains it.
			ImageView mastheadLogo = (ImageView) findViewById(R.id.masthead_logo);
			if (mastheadLogo != null) {

				VerveUtils.setMastheadImage(mastheadLogo);

				mastheadLogo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						showFirstCategoryOnNavigationScreen();
					}
				});
			}
		}
	}

	private boolean paused;

	public boolean isPaused() {
		return paused;
	}

	@Override
	final protected void onStart() {
		super.onStart();

		if (!isHierarchyRequired()) {
			onVStart();
		}
	}

	@Override
	final protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!isHierarchyRequired()) {
			onVActivityResult(requestCode, resultCode, data);
		} else {
			onVActivityResultBeforeRestart(requestCode, resultCode, data);
		}
	}

	@Override
	final protected void onResume() {

		super.onResume();

		if (isHierarchyRequired()) {

			// While the hierarchy is required, every resume goes to the splash screen and none of
			// the ad, analytics or onVResume work below runs.
			showSplashScreenAndReRegister(savedState);
		} else {
			// Both ad-pause flags are read and then cleared before onVResume, so the hook learns
			// whether either was set and the next resume starts with both false.
			boolean pausedForSplashAd = VerveApplication.getInstance().isPausedForSplashAd();
			if (pausedForSplashAd) {
				VerveApplication.getInstance().setPausedForSplashAd(false);
			}

			boolean pausedForInterstitialAd = VerveApplication.getInstance().isPausedForInterstitialAd();
			if (pausedForInterstitialAd) {
				VerveApplication.getInstance().setPausedForInterstitialAd(false);
			}

			applyTransitionAnimation();
			VerveApplication.getInstance().setLastActivityInForegroundHash(hashCode());
			FacebookEventHelper.sendActivateEvent(this);
			VerveApplication.getInstance().getFlexibleUiHandler().applyStatusBarColor(this, null);
			onVResume(pausedForSplashAd || pausedForInterstitialAd);
		}
	}

	@Override
	final protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (!isHierarchyRequired()) {
			onVRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	final protected void onPause() {
		super.onPause();

		if (!isHierarchyRequired()) {
			// The checks run in order: finishing, then configuration change, then own activity,
			// then external activity. Only the external case tells the application it is going to
			// the background for an external activity.
			if (isFinishing()) {
				Logger.logDebug(getClass().getSimpleName() + " is finishing.");
			} else if (isChangingOrientation()) {
				Logger.logDebug(getClass().getSimpleName() + " is restarting with a new configuration.");
			} else if (launchedOwnActivity) {
				Logger.logDebug(getClass().getSimpleName() + " is paused. Starting another VerveActivity.");
				launchedOwnActivity = false;
			} else if (launchedExternalActivity) {
				Logger.logDebug(getClass().getSimpleName() + " is paused. Starting external Activity.");
				VerveApplication.getInstance().setBackgroundForExternalActivity();
				launchedExternalActivity = false;
			} else {
				Logger.logDebug(getClass().getSimpleName() + " is paused. App -> background!");
			}

			FacebookEventHelper.sendDeactivateEvent(this);

			onVPause();
		}
	}

	@Override
	final protected void onStop() {
		super.onStop();

		if (!isHierarchyRequired()) {
			onVStop();
		}
	}

	@Override
	final protected void onDestroy() {
		super.onDestroy();

		Logger.logDebug("onDestroy - " + getClass().getSimpleName());

		if (liveStreamingItemHandler != null) {
			liveStreamingItemHandler = null;
		}

		disableNetworkStatusHandler();

		if (postalDialog != null) {
			if (postalDialog.isShowing()) {
				postalDialog.dismiss();
			}
			postalDialog = null;
		}

		if (!isHierarchyRequired()) {
			onVDestroy();
		}

		// Application-level finishing runs only when the root activity of the task is actually
		// finishing, not when it is destroyed for a configuration change.
		if (isTaskRoot() && isFinishing()) {
			VerveApplication.getInstance().onFinishing();
		}
	}

	private boolean isPopupThemeActivity() {
		int themeId = -1;
		try {
			// If the component cannot be found, themeId stays -1, which never matches the popup
			// style, so the result is false.
			themeId = getPackageManager().getActivityInfo(getComponentName(), 0).theme;
		} catch (PackageManager.NameNotFoundException ex) {
			Logger.logDebug("Cannot get current theme resource id");
		}

		return themeId == R.style.PopupTheme;
	}

	private void applyTransitionAnimation() {
		// Animation transition
		Logger.logDebug("Activity transition: " + transitionAnimation.name());
		// The POPUP_THEME case sets no transition; any unlisted state falls through to the
		// slide-right pair.
		switch (transitionAnimation) {
			case ANIMATION_NO_TRANSITION:
				overridePendingTransition(0, 0);
				break;

			case ANIMATION_FULL_SCREEN_FADE:
				overridePendingTransition(R.anim.fullscreen_fade_in, R.anim.fullscreen_fade_out);
				break;

			case ANIMATION_SLIDE_LEFT:
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				break;

            case ANIMATION_POPUP_THEME:
                break;

			default:
			case ANIMATION_SLIDE_RIGHT:
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				break;
		}
		// After the first resume, later resumes slide right. For example, a start with
		// NO_TRANSITION shows no animation the first time, and when the user returns later the
		// activity slides right. Popup activities keep their state.
		if (!isPopupTheme) {
			transitionAnimation = TransitionAnimationStates.ANIMATION_SLIDE_RIGHT;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (!isHierarchyRequired()) {
			onVSaveInstanceState(outState);
		}
	}

	public boolean isChangingOrientation() {
		// Any nonzero set of configuration change bits counts, not only orientation changes.
		return getChangingConfigurations() > 0;
	}

	private void trackLaunchedActivity(Intent intent) {
		// A target counts as the app's own when its component package starts with the application
		// package. Implicit intents, which have no component, always count as external.
		if (intent.getComponent() != null
				&& intent.getComponent().getPackageName().startsWith(getApplication().getPackageName())) {
			launchedOwnActivity = true;
		} else {
			launchedExternalActivity = true;
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// We track the last clicked activity so that, when we stop the activity,
		// we know why we are stopping (for example we stop main because we started something else)
		trackLaunchedActivity(intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// We track the last clicked activity so that, when we stop the activity,
		// we know why we are stopping (for example we stop main because we started something else)
		trackLaunchedActivity(intent);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
		// We track the last clicked activity so that, when we stop the activity,
		// we know why we are stopping (for example we stop main because we started something else)
		trackLaunchedActivity(intent);
		super.startActivityFromChild(child, intent, requestCode);
	}

	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
		// We track the last clicked activity so that, when we stop the activity,
		// we know why we are stopping (for example we stop main because we started something else)
		trackLaunchedActivity(intent);
		super.startActivityFromFragment(fragment, intent, requestCode);
	}

	public void showPostalDialog(AlertDialog dialog) {
		// A second dialog is ignored while the first is showing; once the first has been
		// dismissed, a new one replaces it.
		if (postalDialog != null && postalDialog.isShowing()) {
			Logger.logDebug("Opening postal dialog canceled - one is already showing.");
		} else {
			postalDialog = dialog;
			postalDialog.show();
		}
	}

	/**
	 * Override this in derivative activities and return a system service if you wish for that one
	 * to be accessible.
	 *
	 */
	public Object onGetSystemService(String name) {
		return null;
	}

	@Override
	@SuppressWarnings("UnusedDeclaration")
	public Object getSystemService(String name) {

		// The subclass hook is consulted first on every lookup, including framework lookups; a
		// null result falls back to the normal service.
		Object sysSrv = onGetSystemService(name);

		if (sysSrv == null) {
			sysSrv = super.getSystemService(name);
		}

		return sysSrv;
	}

	public void enableNetworkStatusHandler() {
		if (networkStatusHandler == null) {
			networkStatusHandler = new NetworkStatusHandler(this);
		}
		// Calling this repeatedly is harmless, because register does nothing once the receiver is
		// registered.
		networkStatusHandler.setEnabled(true);
	}

	public void disableNetworkStatusHandler() {
		if (networkStatusHandler != null) {
			networkStatusHandler.setEnabled(false);
			networkStatusHandler = null;
		}
	}

	/**
	 * Called only on a real change between connected and disconnected, never for the first
	 * broadcast after registration.
	 */
	public void onNetworkStatusChanged(boolean connected) {
	}

	protected boolean isHandlingLiveStreamingItem() {
		return false;
	}

	private void initLiveStreamingItem() {
		// The handler is created at most once per activity instance, and only when the subclass
		// opts in and the CAPI reports a stream is available.
		if (isHandlingLiveStreamingItem()) {
			if (VerveApplication.getInstance().getCAPI().isLiveStreamAvailable()) {
				if (liveStreamingItemHandler == null) {
					liveStreamingItemHandler = new LiveStreamingItemHandler(this);
					// let's use the whole window
					liveStreamingItemHandler.initialize(getWindow().getDecorView().getRootView());
				}
			}
		}
	}

	public static void handleDefaultLocale(Context context) {
		// We have a default locale saved in the settings, if no settings, we use the default one from the strings file
		String defaultLocale = SettingsManager.getInstance().getDefaultLocale();

		// A saved value such as "en_US" splits into two parts and becomes Locale("en", "US"); a
		// value with any other number of parts leaves the locale unchanged.
		if (!TextUtils.isEmpty(defaultLocale)) {
			String[] localeStrings = TextUtils.split(defaultLocale, "_");
			if (localeStrings != null && localeStrings.length == 2) {
				Locale locale = new Locale(localeStrings[0], localeStrings[1]);
				VerveUtils.setAppLocale(context, locale);
			}
		} else {
			String localeString = context.getString(R.string.default_locale);
			if (!TextUtils.isEmpty(localeString)) {
				Locale locale = VerveUtils.parseLocale(localeString);
				// The resource value is stored with hyphens turned into underscores, e.g. "en-US"
				// becomes "en_US", so later calls take the saved-settings branch.
				SettingsManager.getInstance().setDefaultLocale(localeString.replace("-", "_"));
				VerveUtils.setAppLocale(context, locale);
			}
		}
	}

	class NetworkStatusHandler extends BroadcastReceiver {
		private boolean registered;
		private Context context;
		/**
		 * -1 means no broadcast has been seen yet, 0 disconnected, 1 connected.
		 */
		private int lastConnectedState;

		public NetworkStatusHandler(Context context) {
			this.context = context;
			lastConnectedState = -1; // unknown state
		}

		public void setEnabled(boolean enabled) {
			if (enabled) {
				register();
			} else {
				unregister();
			}
		}

		private void register() {
			if (!registered) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				context.registerReceiver(this, filter);
				registered = true;
				Logger.logDebug(VerveFragmentActivity.this.getClass().getSimpleName() + " - NetworkStatusHandler start.");
			}
		}

		private void unregister() {
			if (registered) {
				context.unregisterReceiver(this);
				registered = false;
				Logger.logDebug(VerveFragmentActivity.this.getClass().getSimpleName() + " - NetworkStatusHandler stop.");
			}
		}

		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

				// A missing EXTRA_NO_CONNECTIVITY counts as connected.
				boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

				// CONNECTIVITY_ACTION is a sticky broadcast, so the broadcast delivered on
				// registration only records a baseline. For example, the sequence connected,
				// disconnected, disconnected calls onNetworkStatusChanged(false) once.
				if (lastConnectedState == -1) {
					lastConnectedState = (connected == true ? 1 : 0);
				} else {
					if (lastConnectedState != (connected == true ? 1 : 0)) {
						lastConnectedState = (connected == true ? 1 : 0);
						Logger.logDebug(VerveFragmentActivity.this.getClass().getSimpleName() + " - NetworkStatusHandler connected:"
                                + connected);
						// Let's process only when a change has occured from connected to disconnected and vice-versa.
						onNetworkStatusChanged(connected);
					}
				}
			}
		}
	}
}
