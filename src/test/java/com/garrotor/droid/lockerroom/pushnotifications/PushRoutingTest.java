package com.garrotor.droid.lockerroom.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.managers.ContentApiManager;
import com.garrotor.droid.lockerroom.v2.BrowserActivity;
import com.garrotor.droid.lockerroom.v2.DetailsActivity;
import com.garrotor.droid.lockerroom.v2.InterAppLinkHandler;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.NotificationRoutingActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.pushnotifications.richpush.RichPushInboxActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.CoreReceiver;
import com.urbanairship.push.PushMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.shorturl.ShortUrlServer;

@RunWith(HttpClientTestRunner.class)
public class PushRoutingTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		AppTests.startServers();
		AppTests.launch();
		app = RuntimeEnvironment.getApplication();
	}

	private Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		AppTests.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 20000);
		return next[0];
	}

	private Intent nextStartedByApp() throws Exception {
		final Intent[] next = new Intent[1];
		AppTests.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 20000);
		return next[0];
	}

	private static String openedArticle(Intent details) {
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		ContentApiManager.ContentCache cache = VerveApplication.getInstance().getCAPI()
				.getFromCache(details.getStringExtra("ContentApiManager.VerveActivityCacheId"));
		return cache.getContentItems().get(details.getIntExtra("position", -1)).getExternalId();
	}

	private Intent route(String uri) throws Exception {
		Activity routing = Robolectric.buildActivity(NotificationRoutingActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
		return nextStarted(routing);
	}

	private void tapPush(Bundle push) {
		app.sendBroadcast(new Intent(CoreReceiver.ACTION_NOTIFICATION_OPENED_PROXY).setClass(app, CoreReceiver.class)
				.putExtra(AirshipReceiver.EXTRA_PUSH_BUNDLE, push));
	}

	@Test
	public void deepLinkOpensStory() throws Exception {
		assertEquals("1003", openedArticle(route("lockerroom://story/1003")));
	}

	@Test
	public void sectionDeepLinkOpensSection() throws Exception {
		Intent nav = route("lockerroom://section/Home/Photos/");
		assertEquals(NavigationActivity.class.getName(), nav.getComponent().getClassName());
		assertEquals(1, nav.getIntExtra("recoverActiveBlockId", -1));
		assertEquals(44, nav.getIntExtra("recoverSelectedBlockId", -1));
	}

	@Test
	public void unknownArticleIdFallsBackToBrowser() throws Exception {
		Intent browser = route("lockerroom://no-such-story");
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
	}

	@Test
	public void pushTapRoutesToArticleAndIsReported() throws Exception {
		VerveApplication.getInstance().getCAPI().getUserPreferences().setValue("ga_id", "UA-1-1");
		GoogleAnalytics.getInstance(app).getLogger().setLogLevel(com.google.android.gms.analytics.Logger.LogLevel.INFO);
		Bundle push = new Bundle();
		push.putString("EID", "2001");
		push.putString("Cat", "Breaking");
		tapPush(push);
		Intent routing = nextStartedByApp();
		assertEquals(NotificationRoutingActivity.class.getName(), routing.getComponent().getClassName());
		assertEquals("Breaking", routing.getStringExtra(NotificationRoutingActivity.INTENT_NAVIGATION_BLOCK_NAME));
		assertTrue(ShadowLog.getLogsForTag("GAv4").get(0).msg.contains("&ea=Push Notification Tap"));
		Activity activity = Robolectric.buildActivity(NotificationRoutingActivity.class, routing).setup().get();
		assertEquals("2001", openedArticle(nextStarted(activity)));
	}

	@Test
	public void pushTapRoutesToArticleOnTurkishDevice() throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			Bundle push = new Bundle();
			push.putString("EID", "2001");
			tapPush(push);
			Intent routing = nextStartedByApp();
			assertEquals(NotificationRoutingActivity.class.getName(), routing.getComponent().getClassName());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void pushShortLinkResolvesOrFallsBackToArticleId() throws Exception {
		String shortBase = ShortUrlServer.start(AppTests.startServers());
		Bundle push = new Bundle();
		push.putString("seid", shortBase + "a3");
		push.putString("eid", "1001");
		tapPush(push);
		Intent routing = nextStartedByApp();
		Activity activity = Robolectric.buildActivity(NotificationRoutingActivity.class, routing).setup().get();
		assertEquals("1003", openedArticle(nextStarted(activity)));

		push.putString("seid", shortBase + "gone");
		tapPush(push);
		routing = nextStartedByApp();
		activity = Robolectric.buildActivity(NotificationRoutingActivity.class, routing).setup().get();
		assertEquals("1001", openedArticle(nextStarted(activity)));
	}

	@Test
	public void pushTapWithoutArticleWithVideoOrRichMessage() throws Exception {
		Bundle push = new Bundle();
		push.putString("cat", "Photos");
		tapPush(push);
		Intent nav = nextStartedByApp();
		assertEquals(NavigationActivity.class.getName(), nav.getComponent().getClassName());
		assertEquals("Photos", nav.getStringExtra(NotificationRoutingActivity.INTENT_NAVIGATION_BLOCK_NAME));

		push = new Bundle();
		push.putString("eid", "http://video.example/clip.mp4");
		push.putString("VDO", "Y");
		tapPush(push);
		nav = nextStartedByApp();
		assertTrue(nav.getBooleanExtra(NavigationActivity.INTENT_PLAY_VIDEO_FROM_PUSH_NOTIFICATION, false));
		assertEquals("http://video.example/clip.mp4", nav.getStringExtra(NavigationActivity.INTENT_VIDEO_URL));

		push = new Bundle();
		push.putString(PushMessage.EXTRA_RICH_PUSH_ID, "msg-7");
		push.putString("CAT", "Top News");
		push.putString("eid", "1001");
		tapPush(push);
		nav = nextStartedByApp();
		assertEquals(NavigationActivity.class.getName(), nav.getComponent().getClassName());
		assertEquals("msg-7", nav.getStringExtra(NavigationActivity.INTENT_RICH_PUSH_MESSAGE_ID));
		assertEquals("Top News", nav.getStringExtra(NotificationRoutingActivity.INTENT_NAVIGATION_BLOCK_NAME));
		Activity main = Robolectric.buildActivity(NavigationActivity.class, nav).setup().get();
		Intent inbox;
		do {
			inbox = nextStarted(main);
		} while (!inbox.getComponent().getClassName().equals(RichPushInboxActivity.class.getName()));
	}

	@Test
	public void interAppLinkOpensArticleOrReportsNotFound() throws Exception {
		String base = AppTests.startServers();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> notFound = new ArrayList<String>();
		new InterAppLinkHandler(base + "stories/a-1.html", "http://elsewhere.example/a-2.html", host).findArticle(notFound::add);
		assertEquals("http://elsewhere.example/a-2.html", notFound.get(0));

		new InterAppLinkHandler(base + "stories/a-1.html", base + "stories/a-2.html", host).findArticle(notFound::add);
		assertEquals("1002", openedArticle(nextStarted(host)));
		assertEquals(1, notFound.size());
		assertNull(shadowOf(host).getNextStartedActivity());
	}
}
