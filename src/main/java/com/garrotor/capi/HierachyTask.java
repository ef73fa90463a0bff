/*
 * Supplies the display-block tree for one page. It reads the tree from the content model while a
 * per-locale timestamp in SharedPreferences is younger than eleven days, and otherwise fetches
 * hierarchy XML from the server. A fetched tree is parsed by Hierarchy and stored in the model
 * with its live streaming item. Only then is the timestamp written, so a failed fetch leaves the
 * update due. The static helpers read and write that timestamp under the key hierachy_update_ plus
 * the locale key.
 */
package com.garrotor.capi;

import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/*
 * Fetch the hierarchy data by request hierachy
 */
class HierachyTask extends AbstractVerveTask<DisplayBlock> {
	/**
	 * Eleven days: 11 × 24 × 3600 × 1000 = 950400000 ms.
	 */
	private final static long updateIntervalMs = 11L * 24 * 3600 * 1000;
	private final String url;
	private final HierarchyListener listener;

	public HierachyTask(final HierarchyListener listener, final String baseUrl, final String pageName) {
		this.listener = listener;
		// Example: pageName home gives <base>/hierarchy?pageName=home.
		final Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
		builder.appendEncodedPath("hierarchy");
		builder.appendQueryParameter("pageName", pageName);
		url = builder.toString();
	}

	@Override
	public void finishedSuccessfully(final DisplayBlock root) {
		listener.onHierarchyRecieved(root);

	}

	@Override
	public void failed(final Exception e) {
		listener.onHierarchyFailed(VerveError.createFromException(e));
	}

	static long getLastUpdate(final SharedPreferences prefs, final Locale locale) {
		return prefs.getLong("hierachy_update_" + locale.getKey(), 0);
	}

	static void setLastUpdate(final SharedPreferences prefs, final Locale locale,
			final long value) {
		final String key = "hierachy_update_" + locale.getKey();
		final SharedPreferences.Editor editor = prefs.edit();
		// A value of 0 or less removes the key, so getLastUpdate returns 0 and isUpdateDue is true
		// on the next check.
		if (value <= 0) {
			editor.remove(key);
		} else {
			editor.putLong(key, value);
		}
		editor.commit();
	}

	static boolean isUpdateDue(final SharedPreferences prefs, final Locale locale) {
		return System.currentTimeMillis() - getLastUpdate(prefs, locale) > updateIntervalMs;
	}

	@Override
	public DisplayBlock call() throws Exception {
		HttpResponse response = null;
		final SharedPreferences prefs = getPreferences();
		final Locale locale = getApi().getLocale();
		final ContentModel model = getContentModel();
		DisplayBlock root;
		// A fresh timestamp alone is not enough: if the model holds no hierarchy for the locale,
		// the server is asked anyway.
		root = !isUpdateDue(prefs, locale) ? model.getContentHierachy(locale) : null;
		if (root != null) {
			Logger.logDebug("Using cached hierarachy, top level displayBlock:" + root.getId());
		} else {
			try {
				response = getRequestDispatcher().doGet(url);
				Logger.logDebug("Fetching hiearchy from the server");
				final InputStream content = Logger
						.debugDump("Hieararchy response:", getStream(response));
				// The body stream is wrapped for debug dumping before the status check; a non-200
				// status throws IOException carrying the status line.
				checkStatus(response);
				final Hierarchy hierarchy = new Hierarchy();
				hierarchy.parseFromXml(content);
				root = hierarchy.getRoot();
				Logger.assertTrue(root != null);
				model.updateContentHierachy(locale, root, hierarchy.getLiveStreamingItem());
				setLastUpdate(prefs, locale, System.currentTimeMillis());
				reportApiStatus(hierarchy.getApiStatus());
			} finally {
				VerveUtils.finished(response);
			}
		}
		return root;
	}

	private void checkStatus(final HttpResponse response) throws IOException {
		final StatusLine statusLine = response.getStatusLine();
		if (statusLine.getStatusCode() != 200) {
			throw new IOException(statusLine.toString());
		}
	}
}
