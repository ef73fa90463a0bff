package com.h.paywall;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the paywall server. The answer is a JSON object; a failed request answers
 * {"error":{"status":...}} with a MeteredPaywall.StatusCodes error status. An asynchronous request
 * hands its answer, on its own thread, to the MeteredPaywall handler of its type.
 */
class PaywallRequest {
	static final int TYPE_CONFIG = 0;
	static final int TYPE_VALIDATION = 1;
	static final int TYPE_USER_VALIDATION = 2;
	static final int TYPE_LOGOUT = 3;

	private static final String TAG = "TAPaywall";
	private static final int TIMEOUT_MS = 15000;

	private final int type;

	PaywallRequest(int type) {
		this.type = type;
	}

	JSONObject fetch(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			in.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (SocketTimeoutException e) {
			return error(MeteredPaywall.StatusCodes.ERROR_TIMEOUT);
		} catch (Exception e) {
			Log.w(TAG, "request failed: " + url + " " + e);
			return error(MeteredPaywall.StatusCodes.ERROR_UNKNOWN);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	void fetchAsync(final String url) {
		new Thread(new Runnable() {
			public void run() {
				deliver(fetch(url));
			}
		}, TAG + "-" + type).start();
	}

	private void deliver(JSONObject answer) {
		MeteredPaywall paywall = MeteredPaywall.getInstance();
		if (paywall == null) {
			return;
		}
		try {
			switch (type) {
				case TYPE_CONFIG:
					paywall.onConfigReceived(answer);
					break;
				case TYPE_VALIDATION:
					paywall.onValidationReceived(answer);
					break;
				case TYPE_USER_VALIDATION:
					paywall.onUserValidationReceived(answer);
					break;
				case TYPE_LOGOUT:
					paywall.onLogoutConfirmationReceived(answer);
					break;
			}
		} catch (JSONException e) {
			Log.w(TAG, "bad answer: " + answer + " " + e);
		}
	}

	private static JSONObject error(int status) {
		JSONObject answer = new JSONObject();
		try {
			answer.put("error", new JSONObject().put("status", status));
		} catch (JSONException e) {
		}
		return answer;
	}
}
