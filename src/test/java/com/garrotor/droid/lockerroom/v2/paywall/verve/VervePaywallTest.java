package com.garrotor.droid.lockerroom.v2.paywall.verve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.capi.server.ContentApiServer;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.SettingsActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.fragments.MenuFragment;
import com.garrotor.droid.lockerroom.v2.paywall.DefaultPaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

@RunWith(HttpClientTestRunner.class)
public class VervePaywallTest {

	@Test
	public void passwordUnlocksLockedBlockUntilLogoutFromSettings() throws Exception {
		ContentApiServer.addOutline("<outline id=\"51\" name=\"Subscribers\" type=\"staticLink\" displayOrder=\"8\" xmlUrl=\"http://wlappurl/login?"
				+ "sha256=6a3567991dec614e9feb706e36db994d8ab1b711808fbffa2f084630a3ae80d2&amp;timeout=1h\"/>");
		assertTrue(PaywallTests.handler("paywall", "verve") instanceof DefaultPaywallHandler);
		assertTrue(VervePaywallLoginHandler.isDisplayBlockLocked(PaywallTests.block(42)));
		assertFalse(VervePaywallLoginHandler.isDisplayBlockLocked(PaywallTests.block(46)));
		NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, PaywallTests.main).setup().get();
		AppTests.idleUntil(() -> content(navigation) instanceof VerveProtectedContentFragment, 20000);

		MenuFragment menu = (MenuFragment) navigation.getSupportFragmentManager().findFragmentByTag(NavigationActivity.TAG_MENU_FRAGMENT);
		menu.handleItemClick(VerveApplication.getInstance().getCAPI().findBlockById(51));
		ShadowActivity.IntentForResult login = shadowOf(navigation).getNextStartedActivityForResult();
		assertEquals(VervePaywallActivity.REQUEST_CODE, login.requestCode);
		VervePaywallActivity paywall = Robolectric.buildActivity(VervePaywallActivity.class, login.intent).setup().get();
		TextView error = (TextView) paywall.findViewById(R.id.textViewError);
		enter(paywall, "members");
		assertEquals(View.VISIBLE, error.getVisibility());
		assertFalse(paywall.isFinishing());
		assertTrue(VervePaywallLoginHandler.isDisplayBlockLocked(PaywallTests.block(42)));
		enter(paywall, "members2026");
		assertTrue(paywall.isFinishing());
		assertEquals(VervePaywallActivity.RESULT_CODE, shadowOf(paywall).getResultCode());
		assertFalse(VervePaywallLoginHandler.isDisplayBlockLocked(PaywallTests.block(42)));

		shadowOf(navigation).receiveResult(login.intent, VervePaywallActivity.RESULT_CODE, null);
		menu.handleItemClick(VerveApplication.getInstance().getCAPI().findBlockById(42));
		navigation.onPanelClosed(null);
		AppTests.idleUntil(() -> content(navigation) != null && !(content(navigation) instanceof VerveProtectedContentFragment), 20000);

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.getWindow().getDecorView().findViewWithTag(14).performClick();
		assertTrue(VervePaywallLoginHandler.isDisplayBlockLocked(PaywallTests.block(42)));
	}

	private static Fragment content(NavigationActivity navigation) {
		return navigation.getSupportFragmentManager().findFragmentById(R.id.news_placeholder);
	}

	private static void enter(VervePaywallActivity paywall, String password) {
		((TextView) paywall.findViewById(R.id.editTextPassword)).setText(password);
		paywall.findViewById(R.id.buttonLogin).performClick();
	}
}
