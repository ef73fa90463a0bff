package com.g.paymeter;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A PayMeterClient whose session ID, subscriber info and paid subscriber outlive the process: they
 * are restored from and saved to the app's preferences.
 */
public class PayMeterSessionClient extends PayMeterClient {
	private static final String PREFS_NAME = "PayMeterSession";
	private static final String KEY_PAID_SUBSCRIBER_ID = "paidSubscriberId";

	/** the subscriber whom the last answer authorized by name, "" when none */
	private volatile String paidSubscriberId;

	public PayMeterSessionClient(Context context, String clientInfo) {
		super(context, prefs(context).getString(KEY_SESSION_ID, null), prefs(context).getString(KEY_USER_ID, null), clientInfo);
		paidSubscriberId = prefs(context).getString(KEY_PAID_SUBSCRIBER_ID, "");
		String info = prefs(context).getString(KEY_SUBSCRIBER_INFO, null);
		if (info != null) {
			try {
				subscriberInfo = new JSONObject(info);
			} catch (JSONException e) {
			}
		}
	}

	@Override
	public void updateSession(JSONObject result) {
		super.updateSession(result);
		// a login answer, a metered answer or a refusal ends what was known of a paid subscription
		JSONObject answered = result.optJSONObject(KEY_SUBSCRIBER_INFO);
		paidSubscriberId = PayMeterAgent.STATUS_AUTHORIZED.equals(result.optString(PayMeterAgent.KEY_STATUS)) && answered != null
				? answered.optString(KEY_SUBSCRIBER_ID) : "";
		JSONObject info = getSubscriberInfo();
		prefs(context).edit()
				.putString(KEY_SESSION_ID, getSessionId())
				.putString(KEY_USER_ID, getSubscriberId())
				.putString(KEY_SUBSCRIBER_INFO, info == null ? null : info.toString())
				.putString(KEY_PAID_SUBSCRIBER_ID, paidSubscriberId)
				.apply();
	}

	/** Whether the last answer authorized the signed-in subscriber by name: offline access rests on it. */
	public boolean isPaidSubscriber() {
		return paidSubscriberId.length() > 0 && paidSubscriberId.equals(getSubscriberId());
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
