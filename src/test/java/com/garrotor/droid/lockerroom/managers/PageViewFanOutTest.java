package com.garrotor.droid.lockerroom.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentListener;
import com.garrotor.capi.ContentRequest;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.capi.UserPreferences;
import com.garrotor.capi.VerveError;
import com.garrotor.capi.server.ContentApiServer;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.v2.SettingsActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(HttpClientTestRunner.class)
public class PageViewFanOutTest {

	private static String logs(String tag) {
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			sb.append(item.msg).append('\n');
		}
		return sb.toString();
	}

	/** The block's first page of items, as the content API answers it. */
	static List<ContentItem> items(ContentApiManager capi, DisplayBlock block) throws Exception {
		final List<ContentItem> items = new ArrayList<ContentItem>();
		capi.getContent(new ContentRequest(block, 21, 0), new ContentListener() {
			@Override
			public void onContentRecieved(ContentResponse response) {
				items.addAll(response.getItems());
			}

			@Override
			public void onContentFailed(VerveError error) {
			}
		});
		AppTests.idleUntil(() -> !items.isEmpty(), 10000);
		return items;
	}

	@Test
	public void pageViewsReachEveryConfiguredHandler() throws Exception {
		AppTests.startServers();
		AppTests.launch();
		ContentApiManager capi = VerveApplication.getInstance().getCAPI();
		UserPreferences prefs = capi.getUserPreferences();
		prefs.setValue("ga_id", "UA-1-1");
		prefs.setValue("flurry_config", "active=yes, api_key=FLURRYKEY, logging=yes, log_level=info");
		prefs.setValue("chartbeat_config", "active=yes, accountID=4242, domain=news.example");
		GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLogger()
				.setLogLevel(com.google.android.gms.analytics.Logger.LogLevel.INFO);

		Robolectric.buildActivity(SettingsActivity.class).setup();

		final DisplayBlock block = capi.findBlockById(42);
		ContentItem story = items(capi, block).get(1);
		capi.reportPageView(block, story, false, null, SettingsManager.getInstance().getCategoryLayoutMode());

		int before = ContentApiServer.pageViewBatches().size();
		capi.flushPageviews();
		AppTests.idleUntil(() -> ContentApiServer.pageViewBatches().size() > before, 10000);
		String batch = ContentApiServer.pageViewBatches().get(before);
		assertTrue(batch, batch.contains("cbmt_id=\"a-2,42,"));
		assertTrue(batch, batch.contains("cbmt_id=\",1,"));

		String ga = logs("GAv4");
		assertTrue(ga, ga.contains("&cd=Settings"));
		assertTrue(ga, ga.contains("&tid=UA-1-1"));
		assertTrue(ga, ga.contains("&cd=Top News / Rain delays opening of riverside park"));
		assertTrue(logs("FlurryAgent"), logs("FlurryAgent").contains("Event [FLURRYKEY]"));
		String chartbeat = logs("ChartbeatTracker");
		assertTrue(chartbeat, chartbeat.contains("[4242@news.example] view "));
		assertTrue(chartbeat, chartbeat.contains("Rain delays opening of riverside park"));
	}

	@Test
	public void flurryReportsASavedStoryUnderItsOwnName() throws Exception {
		AppTests.startServers();
		AppTests.launch();
		ContentApiManager capi = VerveApplication.getInstance().getCAPI();
		capi.getUserPreferences().setValue("flurry_config", "active=yes, api_key=FLURRYKEY, logging=yes, log_level=info");
		Robolectric.buildActivity(SettingsActivity.class).setup();

		DisplayBlock block = capi.findBlockById(42);
		capi.reportSavingStory(block, items(capi, block).get(1));
		assertTrue(logs("FlurryAgent"), logs("FlurryAgent").contains("Event [FLURRYKEY] Save Story {"));
	}

	@Test
	public void chartbeatGetsTheWholeAuthorName() throws Exception {
		AppTests.startServers();
		AppTests.launch();
		ContentApiManager capi = VerveApplication.getInstance().getCAPI();
		capi.getUserPreferences().setValue("chartbeat_config", "active=yes, accountID=4242, domain=news.example");
		Robolectric.buildActivity(SettingsActivity.class).setup();

		final DisplayBlock block = capi.findBlockById(42);
		ContentItem story = items(capi, block).get(1);
		story.setCreator("Byron Ames");
		capi.reportPageView(block, story, false, null, SettingsManager.getInstance().getCategoryLayoutMode());
		AppTests.idleUntil(() -> logs("ChartbeatTracker").contains("Ames]"), 10000);
		String chartbeat = logs("ChartbeatTracker");
		assertTrue(chartbeat, chartbeat.contains("authors [Byron Ames]"));
	}

	@Test
	public void unconfiguredAnalyticsStaySilent() throws Exception {
		AppTests.startServers();
		AppTests.launch();
		ContentApiManager capi = VerveApplication.getInstance().getCAPI();
		GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLogger()
				.setLogLevel(com.google.android.gms.analytics.Logger.LogLevel.INFO);
		capi.getUserPreferences().setValue("chartbeat_config", "active=no, accountID=4242, domain=news.example");
		Robolectric.buildActivity(SettingsActivity.class).setup();
		assertEquals("", logs("GAv4"));
		assertEquals("", logs("FlurryAgent"));
		assertEquals("", logs("ChartbeatTracker"));
	}
}
