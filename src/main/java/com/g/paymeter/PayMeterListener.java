package com.g.paymeter;

import org.json.JSONObject;

/**
 * Receives the outcome of the request run by a PayMeterAgent, on the main thread.
 */
public interface PayMeterListener {
	void payMeterContentAuthorized(PayMeterAgent agent, JSONObject response);

	void payMeterOffLineAccessAuthorized(String contentId);

	void payMeterFailed(PayMeterAgent agent, PayMeterError error);

	void payMeterLoginSuccess(PayMeterAgent agent, JSONObject response);

	void payMeterLoginFailed(PayMeterAgent agent, PayMeterError error);

	void payMeterWarning(PayMeterAgent agent, JSONObject response);

	void payMeterRequiresLogin(PayMeterAgent agent, JSONObject response);
}
