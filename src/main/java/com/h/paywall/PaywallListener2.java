package com.h.paywall;

/**
 * Receives the events of the MeteredPaywall: paywall init, content validation, logout and the
 * popups' close or give-up.
 */
public interface PaywallListener2 {
	/**
	 * @return the package holding the app's TaMeteredPaywallPopups activity
	 */
	String ta_paywallCallbackActivityName();

	void ta_onInitPaywallSuccess(String appId, String[] trackingInfo);

	void ta_onInitPaywallError(int status, String appId, String[] trackingInfo);

	void ta_onValidationSuccess(String appId, String ACI, String[] trackingInfo);

	void ta_onValidationFail(String appId, String ACI, String[] trackingInfo);

	void ta_onValidationError(int status, String appId, String ACI, String[] trackingInfo);

	void ta_onLogoutSuccess(String appId, String[] trackingInfo);

	void ta_onLogoutError(int status, String appId, String[] trackingInfo);

	void ta_onClosePaywall();

	void ta_killAppFromPaywall();
}
