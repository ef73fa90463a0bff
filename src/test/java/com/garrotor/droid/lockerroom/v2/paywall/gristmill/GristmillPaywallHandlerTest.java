package com.garrotor.droid.lockerroom.v2.paywall.gristmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallTests;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.paywall.GristmillServer;

@RunWith(HttpClientTestRunner.class)
public class GristmillPaywallHandlerTest {
	private GristmillServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void freeArticlesRunOutRegisterAndUpgradeDialogsThenLogoutFromSettings() throws Exception {
		server = new GristmillServer();
		String base = server.start(false);
		PaywallHandler handler = PaywallTests.handler("paywall", "gristmill", "gristmill_paywall_host", base,
				"gristmill_paywall_app_id", "testapp");
		assertTrue(handler instanceof GristmillPaywallHandler);
		assertEquals(PaywallHandler.loginApproach.AUTO_LOGIN, handler.getLoginApproach());
		handler.init(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		List<ContentItem> articles = PaywallTests.articles();
		PaywallTests.Events events = new PaywallTests.Events();
		for (int i = 0; i < 2; i++) {
			handler.authorizeContent(PaywallTests.block(42), articles.get(i), events);
			assertEquals("authorized", events.next());
		}
		handler.authorizeContent(PaywallTests.block(42), articles.get(2), events);
		Dialog register = awaitNewDialog(null);
		logIn(register, "reader@news.example", "secret");
		PaywallTests.awaitDialogText(R.string.lcni_invalid_username_or_password);

		server.register("reader@news.example", "secret");
		logIn(register, "reader@news.example", "secret");
		awaitNewDialog(register).cancel();
		assertEquals("loginFailed", events.next());
		assertTrue(events.list.isEmpty());

		server.subscribe("reader@news.example");
		handler.authorizeContent(PaywallTests.block(42), articles.get(2), events);
		assertEquals("authorized", events.next());

		Dialog upgrade = ShadowDialog.getLatestDialog();
		assertEquals("reader@news.example -> Not logged in", PaywallTests.logOutFromSettings());
		handler.authorizeContent(PaywallTests.block(42), articles.get(3), events);
		awaitNewDialog(upgrade);
		assertTrue(events.list.isEmpty());
	}

	@Test
	public void premiumOptionLetsOtherArticlesPass() throws Exception {
		server = new GristmillServer();
		PaywallHandler handler = PaywallTests.handler("paywall", "gristmill, premium=1", "gristmill_paywall_host", server.start(false),
				"gristmill_paywall_app_id", "testapp");
		handler.init(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		PaywallTests.Events events = new PaywallTests.Events();
		for (ContentItem article : PaywallTests.articles()) {
			handler.authorizeContent(PaywallTests.block(42), article, events);
			assertEquals("authorized", events.next());
		}
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	private static Dialog awaitNewDialog(final Dialog previous) throws Exception {
		AppTests.idleUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing(), 20000);
		return ShadowDialog.getLatestDialog();
	}

	private static void logIn(Dialog dialog, String user, String password) {
		((EditText) dialog.findViewById(R.id.username_edittext)).setText(user);
		((EditText) dialog.findViewById(R.id.password_edittext)).setText(password);
		dialog.findViewById(R.id.login_button).performClick();
	}
}
