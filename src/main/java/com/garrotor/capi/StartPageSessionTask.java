/*
 * Starts a new page-view session after first trying to upload every stored session's page views.
 * Each non-empty session is sent as a pageViewHistory XML batch through the signing request
 * dispatcher. Each batch carries a batch id kept in preferences, which advances only on a 2xx
 * reply. A session is removed from the content model once it is uploaded or found empty, so a
 * session whose upload failed is tried again on the next start.
 */
package com.garrotor.capi;

import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.xmlpull.v1.XmlSerializer;

class StartPageSessionTask extends AbstractVerveTask<PageViewSession> {
	private final String networkName;
	private final String baseUrl;
	private final String clientId;

	public StartPageSessionTask(final NetworkInfo networkInfo, final RegistrationInfo registrationInfo) {
		this.baseUrl = registrationInfo.getBaseUrl();
		this.clientId = registrationInfo.getApiId();
		networkName = PageViewSession.getNetworkName(networkInfo);
	}

	@Override
	public void finishedSuccessfully(PageViewSession result) {

	}

	@Override
	public void failed(Exception e) {

	}

	@Override
	public PageViewSession call() throws Exception {
		try {
			// Runs before the new session is created. Only IOException is caught, so a network
			// failure still yields a new session, while other exceptions reach failed().
			reportPendingBatches();
		} catch (IOException e) {
			Logger.logWarning("Failed to upload batch reports, will retry later", e);
		}
		return getContentModel().createPageViewSession(networkName);
	}

	private void reportPendingBatches() throws IOException {
		ContentModel contentModel = getContentModel();
		List<PageViewSession> pageViewSessions = contentModel.getPageViewSessions();
		// An IOException from one upload ends the loop, leaving the remaining sessions for a later
		// run.
		for (PageViewSession session: pageViewSessions) {
			List<PageView> pageViews = contentModel.getPageViews(session.getId());
			uploadSession(session, pageViews);
		}
	}

	private void uploadSession(final PageViewSession session, final List<PageView> pageViews) throws IOException {
		HttpResponse execute = null;
		if (!pageViews.isEmpty()) {
			// Starts at 1 when no batch has been stored yet.
			int batchId = getPreferences().getInt("batch_id", 1);
			ApiInfo appInfo = getAppInfo();
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter textWriter = new StringWriter();
			serializer.setOutput(textWriter);
			serializer.startDocument("UTF8", true);
			serializer.startTag(VerveUtils.PAGE_VIEW_HISTORY_NAMESPACE, "pageViewHistory");
			serializer.attribute(null, "batch_id", String.valueOf(batchId));
			serializer.attribute(null, "client_id", clientId);
			// For an app named Reader at version 2.0 this attribute is "Android Reader 2.0".
			serializer.attribute(null, "app", "Android " + appInfo.getApplicationName() +
					" " + appInfo.getApplicationVersion());

			session.toXml(serializer, pageViews);
			serializer.endTag(VerveUtils.PAGE_VIEW_HISTORY_NAMESPACE, "pageViewHistory");
			serializer.endDocument();
			byte[] bytes = textWriter.toString().getBytes();
			InputStream inputStream = Logger.debugDump("Uploading batch report",
					new ByteArrayInputStream(bytes));
			Uri.Builder uriBuilder =  Uri.parse(baseUrl).buildUpon();
			uriBuilder.appendEncodedPath("batchviews");
			// The extra parameter is added only while debug logging is on.
			if (Logger.isDebugEnabled())
				uriBuilder.appendQueryParameter("showDebugMessage", "received");
			HttpPost post = new HttpPost(uriBuilder.toString());
			post.setEntity(new InputStreamEntity(inputStream, bytes.length));
			post.setHeader("Content-Type", "application/xml");
			try {
				execute = getRequestDispatcher().doPost(post);
				InputStream stream = getStream(execute);
				Logger.debugDump("Uploading page views", stream);
				int statusCode = execute.getStatusLine().getStatusCode();
				// Any status outside 200–299 counts as a failure. Example: with batch_id 4, a 200
				// reply stores 5 and removes the session. A 500 reply keeps both the id and the
				// session, so the retry sends batch id 4 again.
				if (statusCode < HttpStatus.SC_OK || statusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
					Logger.logDebug("Failed reporting to server. Status:" + statusCode);
				} else {
					batchId++;
					SharedPreferences.Editor edit = getPreferences().edit();
					edit.putInt("batch_id", batchId);
					edit.commit();
					getContentModel().removePageViewSession(session.getId());
				}
			} finally {
				VerveUtils.finished(execute);
			}
		} else {
			// Empty sessions are dropped locally without contacting the server.
			Logger.logDebug("Empty session, not reporting to server:" + session.getId());
			getContentModel().removePageViewSession(session.getId());
		}
	}
}
