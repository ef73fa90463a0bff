package com.garrotor.droid.lockerroom.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.paywall.verve.VervePaywallLoginHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(HttpClientTestRunner.class)
public class SettingsActivityTest {

	@Before
	public void setUp() throws Exception {
		AppTests.startServers();
		AppTests.launch();
		SettingsManager.getInstance().setUserMode(SettingsManager.UserMode.NORMAL);
	}

	private static View row(VerveFragmentActivity activity, int type) {
		return activity.findViewById(R.id.settingsContainer).findViewWithTag(type);
	}

	private static String right(View row) {
		return ((TextView) row.findViewById(R.id.textRight)).getText().toString();
	}

	private static AlertDialog latestDialog() throws Exception {
		// The edition row first shows a progress dialog (also an AlertDialog) while locales load.
		AppTests.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void choose(int item) throws Exception {
		AlertDialog dialog = latestDialog();
		shadowOf(dialog).clickOnItem(item);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTests.idleUntil(() -> true, 0);
	}

	@Test
	public void fontSizeRowStoresChoice() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View row = row(settings, SettingsActivity.SettingsType.SETTINGS_FONT_SIZE);
		assertEquals(SettingsManager.getInstance().getFontSize().getName(), right(row));
		row.performClick();
		choose(2);
		assertEquals(2, SettingsManager.getInstance().getFontSize().getPos());
		assertEquals("Large", right(row(settings, SettingsActivity.SettingsType.SETTINGS_FONT_SIZE)));
		assertFalse(settings.isFinishing());
	}

	@Test
	public void editionRowAsksForReRegistrationInChosenLocale() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View row = row(settings, SettingsActivity.SettingsType.SETTINGS_APP_EDITION);
		assertEquals(VerveApplication.getInstance().getCAPI().getLocale().getName(), right(row));
		row.performClick();
		choose(1);
		assertEquals("es_US", VerveApplication.getInstance().getCAPI().getReRegisterLocale().getKey());
		assertEquals(SettingsActivity.CODE_RESTART_APP, shadowOf(settings).getResultCode());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void resetClearsSettingsAndAsksForRestart() throws Exception {
		SettingsManager.getInstance().setUserMode(SettingsManager.UserMode.ADMIN);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		row(settings, SettingsActivity.SettingsType.SETTINGS_APP_RESET).performClick();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTests.idleUntil(settings::isFinishing, 5000);
		assertFalse(SettingsManager.getInstance().isAdmin());
		assertEquals(SettingsActivity.CODE_RESTART_APP, shadowOf(settings).getResultCode());
		Intent service;
		do {
			service = shadowOf(settings).getNextStartedService();
		} while (!"request_configuration".equals(service.getAction()));
		assertEquals(VerveSupportService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void logoutRowOnlyForLoggedInVerveReader() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertNull(row(settings, SettingsActivity.SettingsType.SETTINGS_APP_LOGOUT));

		VerveApplication.getInstance().getCAPI().getUserPreferences().setValue("paywall", "verve");
		SettingsManager.getInstance().setPseudoUrlLoginTime(System.currentTimeMillis() + 60000);
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View logout = row(settings, SettingsActivity.SettingsType.SETTINGS_APP_LOGOUT);
		logout.performClick();
		assertEquals(View.GONE, logout.getVisibility());
		assertEquals(9090, shadowOf(settings).getResultCode());
		assertFalse(new VervePaywallLoginHandler().isUserLoggedIn());
	}

	@Test
	public void doubleTapOpensOneScreen() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View row = row(settings, SettingsActivity.SettingsType.SETTINGS_APP_ABOUT);
		row.performClick();
		row.performClick();
		assertEquals(SettingsAboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void aboutShowsRegistrationAndLegal() throws Exception {
		SettingsAboutActivity about = Robolectric.buildActivity(SettingsAboutActivity.class).setup().get();
		ViewGroup rows = about.findViewById(R.id.settingsContainer);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView right = rows.getChildAt(i).findViewById(R.id.textRight);
			texts.append(right != null ? right.getText() + "\n" : "");
		}
		String registrationId = VerveApplication.getInstance().getCAPI().getApiInfo().getRegistrationId();
		assertNotNull(registrationId);
		assertTrue(texts.toString(), texts.toString().contains(registrationId));
		assertTrue(texts.toString(), texts.toString().contains(" (1)"));

		rows.findViewWithTag(SettingsAboutActivity.SettingsAboutType.ABOUT_LEGAL).performClick();
		Intent legal = shadowOf(about).getNextStartedActivity();
		LegalActivity legalActivity = Robolectric.buildActivity(LegalActivity.class, legal).setup().get();
		WebView web = legalActivity.findViewById(R.id.webViewLegal);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<p>Copyright Locker Room</p>"));
	}

	@Test
	public void fourTapsOnPoweredBySwitchAdminMode() throws Exception {
		SettingsAboutActivity about = Robolectric.buildActivity(SettingsAboutActivity.class).setup().get();
		View poweredBy = about.findViewById(R.id.settingsContainer).findViewWithTag(SettingsAboutActivity.SettingsAboutType.ABOUT_POWERED_BY);
		for (int i = 0; i < 3; i++) {
			poweredBy.performClick();
		}
		assertFalse(SettingsManager.getInstance().isAdmin());
		poweredBy.performClick();
		assertTrue(SettingsManager.getInstance().isAdmin());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertNotNull(row(settings, SettingsActivity.SettingsType.SETTINGS_ADMIN_AD_FEEDBACK));
	}
}
