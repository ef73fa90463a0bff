/*
 * Adapts the library's Paywall to the app's PaywallHandler contract. init reads the
 * comma-separated "paywall" user preference, pulls out the api, key and secret plus the two
 * free-content values through PaywallUtils, and builds the Paywall on the given activity. deInit,
 * authorizeContent, getUserId and logout all use that instance, so init must run before them.
 * Content requests go to the library together with an inner callback that logs each outcome and
 * relays it to the caller's listener. Login is automatic, so an explicit login call always fails
 * and no login intent is offered.
 */
package com.garrotor.droid.lockerroom.v2.paywall.townnews;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallListener;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallLogoutListener;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallUtils;

import si.garratia.paywall.townnews.Paywall;

public class TownNewsPaywallHandler extends PaywallHandler {

	public static final String PARAM_API = "api";
	public static final String PARAM_KEY = "key";
	public static final String PARAM_SECRET = "secret";

	/**
	 * Keys for the two free-content values; they stay package-private and are not returned by
	 * getParameters.
	 */
	static final String GENERAL_FREE = "general_free";
	static final String PREMIUM_FREE = "premium_free";

	private Paywall paywall;

	@Override
	public void init(Context context) {
		String paywallParamsString = VerveApplication.getInstance()
				.getCAPI().getUserPreferences().getValue("paywall", "");
		// The pattern absorbs whitespace around each comma, so "a , b" yields "a" and "b"; an
		// empty preference yields a single empty element.
		String[] split = paywallParamsString.split("\\s*,\\s*");
		String api = PaywallUtils.getPaywallChainedParameterValue(split,
				PARAM_API);
		String key = PaywallUtils.getPaywallChainedParameterValue(split,
				PARAM_KEY);
		String secret = PaywallUtils.getPaywallChainedParameterValue(split,
				PARAM_SECRET);
		String goodFree = PaywallUtils.getPaywallChainedParameterValue(split,
				GENERAL_FREE);
		String badFree = PaywallUtils.getPaywallChainedParameterValue(split,
				PREMIUM_FREE);
		// The secret is masked so it never reaches the log
		eventLogger.logDebugConfig("TownNewsPaywallHandler-init",
				"api: " + api + ", key: " + key + ", secret: " + (secret != null ? "***" : null)
				+ ", generalFree: " + goodFree + ", premiumFree: "
				+ badFree);

		// The cast requires the context to be a FragmentActivity; any other Context throws
		// ClassCastException here.
		paywall = new Paywall((FragmentActivity) context, api, key, secret,
				goodFree, badFree);
	}

	@Override
	public void deInit() {
		// Only the library state is reset; the paywall field keeps its instance.
		paywall.reset();
	}

	@Override
	public void authorizeContent(DisplayBlock displayBlock,
			ContentItem contentItem, PaywallListener paywallListener) {
		// The library is asked only when the inherited handleIgnorePremiumContent returns false,
		// and it receives the item's link and premium flag.
		if (!handleIgnorePremiumContent(contentItem, paywallListener)) {
			paywall.requestAccess(contentItem.getLink(), contentItem.isPremium(), new TownNewsAccessCallback(
					paywallListener));
		}
	}

	@Override
	public loginApproach getLoginApproach() {
		return loginApproach.AUTO_LOGIN;
	}

	@Override
	public void login(PaywallListener loginListener) {
		// Under AUTO_LOGIN an explicit login is not supported, so the listener is failed at once
		// rather than left waiting.
		loginListener
				.onLoginFailed(new IllegalStateException(
								"login failed! auto login is used for DispatchPaywallHandler"));
	}

	@Override
    public Intent getLoginIntent() {
        return null;
    }

	@Override
	public String getUserId() {
		return paywall.getUsername();
	}

	@Override
	public boolean isLogoutEnabled() {
		return true;
	}

	@Override
	public void logout(PaywallLogoutListener logoutListener) {
		paywall.logout();

		// Success is reported straight after the library call, without waiting on any result from
		// the library.
		if (logoutListener != null) {
			logoutListener.onLogoutSuccess();
		}
	}

	/**
	 * Lists only the three connection keys; the free-content keys are left out.
	 */
	public static String[] getParameters() {
		return new String[] { PARAM_API, PARAM_KEY, PARAM_SECRET };
	}

	/**
	 * Turns library callbacks into PaywallListener calls, each guarded against a null listener,
	 * and wraps login failures and denials in IllegalStateException.
	 */
	private final class TownNewsAccessCallback implements Paywall.AccessCallback {

		private final PaywallListener listener;

		private TownNewsAccessCallback(PaywallListener listener) {
			this.listener = listener;
		}

		@Override
		public void onLoginSuccess() {
			eventLogger.logDebugPaywall("TownNewsPaywallHandler-onLoginSuccess", "login success");

			if (listener != null) {
				listener.onLoginSuccess();
			}
		}

		@Override
		public void onLoginFailed() {
			eventLogger.logDebugPaywall("TownNewsPaywallHandler-onLoginFailed", "login failed");

			if (listener != null) {
				listener.onLoginFailed(new IllegalStateException("login failed"));
			}
		}

		@Override
		public void onAccessAllowed() {
			eventLogger.logDebugPaywall("TownNewsPaywallHandler-onAccessAllowed", "authorize content success");

			if (listener != null) {
				listener.onAuthorizeContentSuccess();
			}
		}

		@Override
		public void onAccessDenied() {
			eventLogger.logDebugPaywall("TownNewsPaywallHandler-onAccessDenied", "access denied");

			if (listener != null) {
				listener.onAuthorizeContentFailed(new IllegalStateException("Access denied"));
			}
		}

	}

}
