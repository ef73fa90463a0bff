package com.g.paymeter;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A PayMeterClient whose session ID and subscriber info outlive the process: they are restored from
 * and saved to the app's preferences.
 */
public class PayMeterSessionClient extends PayMeterClient {
	private static final String PREFS_NAME = "PayMeterSession";

	public PayMeterSessionClient(Context context, String clientInfo) {
		super(context, prefs(context).getString(KEY_SESSION_ID, null), prefs(context).getString(KEY_USER_ID, null), clientInfo);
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
		JSONObject info = getSubscriberInfo();
		prefs(context).edit()
				.putString(KEY_SESSION_ID, getSessionId())
				.putString(KEY_USER_ID, getSubscriberId())
				.putString(KEY_SUBSCRIBER_INFO, info == null ? null : info.toString())
				.apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
