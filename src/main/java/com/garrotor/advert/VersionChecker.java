/*
 * Checks, on debuggable apps only, whether the SDK's built-in version matches the newest published
 * tag. checkVersion reads a proxy flag from shared preferences and starts VersionCheckTask on the
 * thread pool. The task fetches the tag list over HTTPS, extracts the first tag's name with
 * readTagName and compares it with the local version number. A difference becomes an info message
 * that onPostExecute logs and, at one log level, also shows as a toast.
 */
package com.garrotor.advert;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.ConnectionHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

class VersionChecker {

	VersionChecker() {}

	void checkVersion(Context context) {
		int flags = context.getApplicationInfo().flags;
		boolean isDebuggable = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		// Release builds return here, so they make no network request.
		if (!isDebuggable) {
			return;
		}

		// Proxy bit of the stored connection settings
		boolean proxyEnabled = (context.getSharedPreferences("Configuration.Connection", Context.MODE_PRIVATE)
				.getInt("Connection_Pr", 988) & 0x100) == 0x100;

		// Any failure to create or start the task is swallowed and does not reach the caller.
		try {
			VersionCheckTask task = new VersionCheckTask(context, proxyEnabled);
			// THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of waiting on
			// the serial default executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Throwable t) {
			// do nothing for it's unexpected
		}
	}

	/**
	 * Joins all lines without separators and takes the "name" of the first array element minus its
	 * first character, so "v2.10.1" becomes "2.10.1". An empty name gives null, while an empty
	 * array or a missing or non-string name throws. Both the reader and the given stream are
	 * closed, ignoring close errors.
	 */
	@VisibleForTesting
	synchronized String readTagName(InputStream is) throws Exception {
		Reader in = null;
		try {
			BufferedReader buff = new BufferedReader(new InputStreamReader(is));
			in = buff;
			StringBuilder data = new StringBuilder();
			String line;
			while ((line = buff.readLine()) != null) {
				data.append(line);
			}
			String content = data.toString();
			JSONArray listTags = new JSONArray(content);
			JSONObject tag = (JSONObject) listTags.get(0);
			String tagName = (String) tag.get("name");
			return TextUtils.isEmpty(tagName) ? null : tagName.substring(1);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {

				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {

				}
			}
		}
	}

	private class VersionCheckTask extends AsyncTask<Void, Void, String> {
		private final Context context;
		private final boolean proxyEnabled;

		VersionCheckTask(Context context, boolean proxyEnabled) {
			this.context = context;
			this.proxyEnabled = proxyEnabled;
		}

		@Override
		protected String doInBackground(Void... voids) {
			HttpsURLConnection c = null;
			String result = null;
			try {
				ConnectionHelper.ConnectionParams params = new ConnectionHelper.ConnectionParams();
				// Going through ConnectionHelper applies the stored proxy flag and default params;
				// the cast requires the URL to stay HTTPS.
				c = (HttpsURLConnection) ConnectionHelper.openConnectionWithProxy(new URL("https://api.github.com/repos/ExampleOrg/example-android-adsdk/tags"), params.proxyFlags, proxyEnabled);
				ConnectionHelper.applyParams(c, params);
				c.setRequestMethod("GET");
				c.setDoInput(true);

				int responseCode = c.getResponseCode();
				// Only 2xx responses are read; any other code leaves result null and nothing is
				// shown.
				if (responseCode >= HttpURLConnection.HTTP_OK
												&& responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
					InputStream is = c.getInputStream();
					String tagName = readTagName(is);
					// The versions are split at the dots and compared part by part as numbers,
					// a missing part counting as 0. A parse failure ends in the catch below and is only logged.
					int cmp = compareVersions("3.5.2", tagName);
					// Equal versions leave result null, so no message is shown.
					if (cmp < 0) {
						result = String.format("Info: The version of the AdSDK you are using is not the latest. Please consider updating to %s to take advantage of the latest features and bug fixes.", tagName);
					} else if (cmp > 0) {
						result = String.format("Info: The version of the AdSDK you are using is not a publicly released version. Please consider updating to %s for optimal functionality.", tagName);
					}
				}
			} catch (Exception e) {
				VerveLog.logError("VersionChecker - e: " + e.getMessage());
			} finally {
				// Close or disconnect only once.
				if (c != null) {
					c.disconnect();
				}
			}
			return result;
		}

		/**
		 * Numeric, not textual: "2.9" against "2.10" compares 9 with 10 and returns -1, where a
		 * string compare would rank "2.9" higher. A negative result means the local version is
		 * older.
		 */
		private int compareVersions(String local, String online) {
			String[] a = local.split("\\.");
			String[] b = online.split("\\.");
			for (int i = 0; i < Math.max(a.length, b.length); i++) {
				int x = i < a.length ? Integer.parseInt(a[i]) : 0;
				int y = i < b.length ? Integer.parseInt(b[i]) : 0;
				if (x != y) {
					return x < y ? -1 : 1;
				}
			}
			return 0;
		}

		@Override
		protected void onPostExecute(String message) {
			// Runs on the main thread after doInBackground; a null or empty message shows nothing.
			showMessage(message);
		}

		private void showMessage(String message) {
			if (!TextUtils.isEmpty(message)) {
				// The toast appears only at log print level 4, while the info log line is written
				// at any level.
				if (VerveAdSDK.instance().getLogPrintLevel() == 4) {
					AdUtils.showToast(context, message);
				}
				VerveLog.logInfo(message);
			}
		}

	}


}
