package com.garrotor.droid.lockerroom.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.managers.ContentApiManager;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.autoplayvideo.AutoPlayVideoHandler;
import com.garrotor.droid.lockerroom.v2.rateapp.RateApp;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(HttpClientTestRunner.class)
public class MainScreenPromptsTest {

	private Intent main;
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@After
	public void closeScreens() {
		for (ActivityController<?> screen : opened) {
			screen.pause().stop().destroy();
		}
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		opened.add(screen);
		return screen.get();
	}

	private NavigationActivity start(String... prefs) throws Exception {
		if (main == null) {
			AppTests.startServers();
			main = AppTests.launch();
		}
		for (int i = 0; i < prefs.length; i += 2) {
			VerveApplication.getInstance().getCAPI().getUserPreferences().setValue(prefs[i], prefs[i + 1]);
		}
		NavigationActivity activity = open(NavigationActivity.class, main);
		AppTests.idleUntil(() -> true, 0);
		return activity;
	}

	private static AlertDialog pushOptIn() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && "Push notifications".equals(shadowOf(dialog).getTitle().toString()) ? dialog : null;
	}

	@Test
	public void breakingNewsBarOpensStory() throws Exception {
		NavigationActivity activity = start();
		final RecyclerView bar = activity.findViewById(R.id.recyclerViewBreakingNews);
		AppTests.idleUntil(() -> bar.getVisibility() == View.VISIBLE && bar.getChildCount() > 0, 20000);
		View row = bar.getChildAt(0);
		assertEquals("Highway 26 closed after crash", ((TextView) row.findViewById(R.id.textViewNewsTitle)).getText().toString());
		NavigationActivityTest.layout(activity);
		assertTrue(row.findViewById(R.id.textViewNewsTitle).getWidth() > 0);
		row.performClick();
		Intent details = shadowOf(activity).getNextStartedActivity();
		ContentApiManager.ContentCache cache = VerveApplication.getInstance().getCAPI()
				.getFromCache(details.getStringExtra("ContentApiManager.VerveActivityCacheId"));
		assertEquals("2001", cache.getContentItems().get(details.getIntExtra("position", -1)).getExternalId());
	}

	@Test
	public void closedBreakingNewsStaysAwayWhenPushRefreshesBar() throws Exception {
		NavigationActivity activity = start();
		final RecyclerView bar = activity.findViewById(R.id.recyclerViewBreakingNews);
		AppTests.idleUntil(() -> bar.getVisibility() == View.VISIBLE && bar.getChildCount() > 0, 20000);
		bar.getChildAt(0).findViewById(R.id.buttonClose).performClick();
		Bundle push = new Bundle();
		push.putString(PushMessage.EXTRA_ALERT, "Highway 26 closed");
		activity.sendBroadcast(new Intent(AirshipReceiver.ACTION_PUSH_RECEIVED).setPackage(activity.getPackageName())
				.putExtra(AirshipReceiver.EXTRA_PUSH_BUNDLE, push));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		boolean refreshSent = false;
		for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
			refreshSent |= NavigationActivity.ACTION_REFRESH_BREAKING_NEWS_BAR.equals(sent.getAction());
		}
		assertTrue(refreshSent);
		AppTests.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return bar.getAdapter().getItemCount() == 0 && bar.getChildCount() == 0;
		}, 10000);
	}

	@Test
	public void cookieBannerStaysClosed() throws Exception {
		NavigationActivity activity = start();
		View banner = activity.findViewById(R.id.cookie_consent_banner_infl);
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.findViewById(R.id.close_banner).performClick();
		assertEquals(View.GONE, banner.getVisibility());
		assertFalse(CookieConsentHandler.showBanner());
		assertNull(start().findViewById(R.id.cookie_consent_banner_infl));
	}

	@Test
	public void pushOptInAskedOnceAndEnablesPush() throws Exception {
		start("ua_tags_config", "sports|Sports|off, news|Local news");
		AlertDialog dialog = pushOptIn();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTests.idleUntil(() -> !dialog.isShowing(), 5000);
		assertTrue(SettingsManager.getInstance().isPushEnabled());
		assertTrue(UAirship.shared().q().getUserNotificationsEnabled());
		assertTrue(UAirship.shared().q().m().contains("news"));
		assertFalse(UAirship.shared().q().m().contains("sports"));
		assertTrue(UAirship.shared().q().m().contains("v" + VerveAppConfig.getAppRegVersion().replace(".", "_")));

		ShadowAlertDialog.reset();
		start();
		assertNull(pushOptIn());
	}

	@Test
	public void settingsAlertsSwitchReachesPushOnReturn() throws Exception {
		NavigationActivity activity = start("ua_tags_config", "news|Local news");
		pushOptIn().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppTests.idleUntil(() -> true, 0);
		assertFalse(UAirship.shared().q().getUserNotificationsEnabled());
		activity.showSettings();
		Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
		SettingsActivity settings = open(SettingsActivity.class, open);
		ViewGroup rows = settings.findViewById(R.id.settingsContainer);
		View alerts = null;
		View news = null;
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView label = rows.getChildAt(i).findViewById(R.id.textLeft);
			String text = label == null ? "" : label.getText().toString();
			if (text.equals(settings.getString(R.string.alerts))) {
				alerts = rows.getChildAt(i);
			} else if (text.equals("Local news")) {
				news = rows.getChildAt(i);
			}
		}
		alerts.findViewById(R.id.buttonOnOff).performClick();
		news.findViewById(R.id.buttonOnOff).performClick();
		assertTrue(SettingsManager.getInstance().isPushEnabled());
		assertFalse(SettingsManager.getInstance().isPushNotificationTagEnabled("news"));
		shadowOf(activity).receiveResult(open, shadowOf(settings).getResultCode(), null);
		AppTests.idleUntil(() -> true, 0);
		assertTrue(UAirship.shared().q().getUserNotificationsEnabled());
		assertFalse(UAirship.shared().q().m().contains("news"));
	}

	@Test
	public void rateAppDialogYesOpensStoreAndNeverReturns() throws Exception {
		NavigationActivity activity = start("rateapp_config", "sessions=0, days=0");
		DialogFragment rate = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RateApp");
		ViewGroup buttons = rate.getView().findViewById(R.id.contentView);
		buttons.getChildAt(buttons.getChildCount() - 3).performClick();
		Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.garrotor.droid.lockerroom", store.getDataString());
		assertFalse(RateApp.shouldShowRateDialog());

		activity = start();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("RateApp"));
	}

	@Test
	public void rateAppLaterWaitsForConfiguredDays() throws Exception {
		NavigationActivity activity = start("rateapp_config", "sessions=0, days=3");
		DialogFragment rate = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RateApp");
		ViewGroup buttons = rate.getView().findViewById(R.id.contentView);
		buttons.getChildAt(buttons.getChildCount() - 2).performClick();
		assertFalse(RateApp.shouldShowRateDialog());
		assertTrue(SettingsManager.getInstance().getRateAppRemindLaterDate() > System.currentTimeMillis() + 2 * 86400000L);
	}

	@Test
	public void autoPlayConsent() throws Exception {
		NavigationActivity activity = start("video_autoplay_config", "forced=yes");
		assertFalse(SettingsManager.getInstance().isAutoPlayVideos());
		final List<Boolean> closed = new ArrayList<Boolean>();
		AutoPlayVideoHandler.showAutoPlayVideoDialog(activity, closed::add);
		AppTests.idleUntil(() -> true, 0);
		assertTrue(AutoPlayVideoHandler.isAutoPlayVideoDialogShowing());
		assertTrue(SettingsManager.getInstance().wasAutoPlayVideosShown());
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AutoVideoPlay");
		dialog.getView().findViewWithTag("positive").performClick();
		assertTrue(SettingsManager.getInstance().isAutoPlayVideos());
		assertEquals(1, closed.size());
		assertFalse(AutoPlayVideoHandler.isAutoPlayVideoDialogShowing());
		assertFalse(AutoPlayVideoHandler.shouldShowAutoPlayVideoDialog(activity));

		SettingsActivity settings = open(SettingsActivity.class, null);
		settings.findViewById(R.id.settingsContainer).findViewWithTag(SettingsActivity.SettingsType.AUTO_PLAY_VIDEOS).performClick();
		assertFalse(SettingsManager.getInstance().isAutoPlayVideos());
	}
}
