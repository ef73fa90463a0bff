package com.evteno.android;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.evteno.android.activities.BaseActivity;
import com.evteno.android.activities.Cover;
import com.evteno.android.c.AppUtils;
import com.evteno.android.c.EvteNoPrefs;
import com.evteno.android.model.Offer;
import com.evteno.android.model.UserAccount;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meters content per zone: each tick asks the EvteNo service whether the reader may see the
 * content. The service answers with the zone's border (its offer of products), which the Cover
 * lightbox shows when the tick is refused. One instance serves the metering and the store screens.
 */
public class EvteNoClient {
	static final String TAG = "EvteNo";
	static final String API_URL = "https://api.subscriptions.example/v1";
	private static final int TIMEOUT_MS = 15000;

	protected EvteNoCallbacks config;
	protected Offer border;
	protected UserAccount userInfo;
	protected String contentId;
	protected String zoneId;

	public static EvteNoClient getInstance() {
		return SubscriptionClient.getInstance();
	}

	public void setConfig(EvteNoCallbacks config) {
		this.config = config;
	}

	/**
	 * Counts a view of the content in the zone. The result goes to the callbacks on the main thread.
	 */
	public void tick(Context context, final String contentId, final String zoneId) {
		EvteNoPrefs.init(context.getSharedPreferences("evteno", Context.MODE_PRIVATE));
		if (EvteNoPrefs.getUuid() == null) {
			EvteNoPrefs.setUuid(UUID.randomUUID().toString());
		}
		if (!config.tickPreCheck(contentId)) {
			return;
		}
		this.contentId = contentId;
		this.zoneId = zoneId;
		if (!AppUtils.isNetworkAvailable(context)) {
			config.tickFailed(contentId, zoneId);
			return;
		}
		final Context appContext = context.getApplicationContext();
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					return request("POST", "/zones/" + encode(zoneId) + "/ticks",
							"content=" + encode(contentId) + "&device=" + encode(EvteNoPrefs.getUuid()));
				} catch (EvteNoException e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result instanceof EvteNoException) {
					config.tickError(contentId, zoneId, (EvteNoException) result);
					return;
				}
				JSONObject json = (JSONObject) result;
				EvteNoPrefs.setZoneTickCount(zoneId, json.optInt("tick_count"));
				try {
					if (json.has("border")) {
						border = new Offer(json.getString("border_id"), json.getJSONObject("border").toString());
					}
				} catch (Exception e) {
					config.tickError(contentId, zoneId, new EvteNoException("Reading border of " + json, e));
					return;
				}
				if (json.optBoolean("allowed")) {
					config.tickSucceeded(contentId, zoneId);
					return;
				}
				if (config.shouldPresentLightbox()) {
					config.willPresentLightbox();
					Intent intent = new Intent(appContext, Cover.class);
					intent.putExtra(BaseActivity.EXTRA_CONTENT_ID, contentId);
					intent.putExtra(BaseActivity.EXTRA_ACCESS_STATUS, json.optInt("access_status"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					appContext.startActivity(intent);
					config.didPresentLightbox();
				}
				config.tickFailed(contentId, zoneId);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public String getSessionToken() {
		return EvteNoPrefs.getUserToken();
	}

	public boolean hasSessionToken() {
		return getSessionToken() != null;
	}

	/** The signed-in reader's account as last answered by the service, or null. */
	public UserAccount getUserInfo() {
		return hasSessionToken() ? userInfo : null;
	}

	public String getBorderId() {
		return border == null ? null : border.getId();
	}

	public String getZoneId() {
		return zoneId != null ? zoneId : config == null ? null : config.getZoneID();
	}

	public int getTickCount(String zone) {
		return EvteNoPrefs.getZoneTickCount(zone);
	}

	public String getUserId() {
		return userInfo != null && hasSessionToken() ? userInfo.getAccountId() : EvteNoPrefs.getUuid();
	}

	public String getContentId() {
		return contentId;
	}

	/**
	 * One call of the service, with the API key and the session token; its JSON answer. An error
	 * answer throws with the service's message.
	 */
	JSONObject request(String method, String path, String form) throws EvteNoException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(API_URL + path).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod(method);
			if (config != null) {
				connection.setRequestProperty("X-EvteNo-Key", config.getAPIKey());
			}
			if (hasSessionToken()) {
				connection.setRequestProperty("X-EvteNo-Token", getSessionToken());
			}
			if (form != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			String body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
			JSONObject json = body.length() == 0 ? new JSONObject() : new JSONObject(body);
			if (status >= 400) {
				throw new EvteNoException(json.optString("error", "HTTP " + status));
			}
			return json;
		} catch (EvteNoException e) {
			throw e;
		} catch (Exception e) {
			Log.w(TAG, method + " " + path + " failed: " + e);
			throw new EvteNoException("Request failed: " + path, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Keeps the session and account of a sign-in or sign-up answer. */
	void updateAccount(JSONObject json) throws JSONException {
		if (json.has("token")) {
			EvteNoPrefs.setUserToken(json.getString("token"));
		}
		if (json.has("account")) {
			userInfo = new UserAccount(json.getJSONObject("account"));
			EvteNoPrefs.setEmail(userInfo.getEmail());
		}
	}

	static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
		}
		return out.toString("UTF-8");
	}
}
