package com.garrotor.droid.lockerroom.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.SettingsActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(HttpClientTestRunner.class)
public class ShareManagerTest {

	private ActivityController<SettingsActivity> controller;
	private SettingsActivity activity;
	private DisplayBlock block;
	private ContentItem story;

	@Before
	public void setUp() throws Exception {
		AppTests.startServers();
		AppTests.launch();
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		activity = controller.get();
		ContentApiManager capi = VerveApplication.getInstance().getCAPI();
		block = capi.findBlockById(42);
		story = PageViewFanOutTest.items(capi, block).get(0);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private void installApp(String type, String pkg, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.processName = pkg;
		info.activityInfo.name = pkg + ".SendActivity";
		info.nonLocalizedLabel = label;
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), info);
	}

	private AlertDialog shownDialog() throws Exception {
		AppTests.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void shareSendsStoryToChosenApp() throws Exception {
		installApp("text/plain", "com.example.notes", "Notes");
		installApp("text/plain", "com.twitter.android", "Twitter");
		ShareManager.getInstance().share(activity.getSupportFragmentManager(), block, story);
		ListView list = shownDialog().getListView();
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);
		AppTests.idleUntil(() -> true, 0);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.twitter.android.SendActivity", sent.getComponent().getClassName());
		assertEquals(story.getTitle() + " " + story.getLink(), sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Locker Room: " + story.getTitle(), sent.getStringExtra(Intent.EXTRA_SUBJECT));

		shadowOf(list).performItemClick(0);
		AppTests.idleUntil(() -> true, 0);
		sent = shadowOf(activity).getNextStartedActivity();
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(story.getTitle() + "\n" + story.getLink() + "\n\nShared from Locker Room: "));
	}

	@Test
	public void sharingConfigHidesDisabledNetworks() throws Exception {
		VerveApplication.getInstance().getCAPI().getUserPreferences().setValue("social_sharing_config", "twitter=no");
		installApp("text/plain", "com.example.notes", "Notes");
		installApp("text/plain", "com.twitter.android", "Twitter");
		ShareManager.getInstance().share(activity.getSupportFragmentManager(), block, story);
		assertEquals(1, shownDialog().getListView().getAdapter().getCount());
	}

	@Test
	public void noAppsGiveErrors() throws Exception {
		ShareManager.getInstance().share(activity.getSupportFragmentManager(), block, story);
		assertEquals(activity.getString(R.string.error_there_are_no_apps_configured_to_share),
				shadowOf(shownDialog()).getMessage().toString());
		ShadowAlertDialog.reset();
		ShareManager.getInstance().sendEmail(activity.getSupportFragmentManager(), "a@x.example", "s", "b", null, "t");
		assertEquals(activity.getString(R.string.error_there_are_no_apps_configured_to_send_emails),
				shadowOf(shownDialog()).getMessage().toString());
	}

	@Test
	public void recommendRowMailsTheOnlyMailApp() throws Exception {
		installApp("message/rfc822", "com.example.mail", "Mail");
		activity.findViewById(R.id.settingsContainer).findViewWithTag(SettingsActivity.SettingsType.SETTINGS_APP_RECOMMEND).performClick();
		AppTests.idleUntil(() -> true, 0);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.mail.SendActivity", mail.getComponent().getClassName());
		assertEquals("Try Locker Room", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[] {""}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
