package com.garrotor.droid.lockerroom.v2.paywall.lee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallTests;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.paywall.StlServer;

@RunWith(HttpClientTestRunner.class)
public class StLouisPaywallHandlerTest {
	private StlServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loginDialogRefusesUnknownAndUnpaidThenAuthorizedSubscriberThenLogoutAndCancel() throws Exception {
		server = new StlServer();
		server.start("127.0.0.60", 443, true);
		PaywallHandler handler = PaywallTests.handler("paywall", "stl", "stl_paywall_syncronex_url", "https://stl.paywall.example/",
				"stl_paywall_syncronex_company", "stltoday", "stl_paywall_syncronex_property", "stltoday-app",
				"stl_paywall_blox_url", "https://stl.paywall.example", "stl_paywall_blox_key", "test-partner",
				"stl_paywall_blox_secret", "test-auth-key");
		assertTrue(handler instanceof StLouisPaywallHandler);
		assertEquals(PaywallHandler.loginApproach.AUTO_LOGIN, handler.getLoginApproach());
		handler.init(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		ContentItem article = PaywallTests.articles().get(0);
		PaywallTests.Events events = new PaywallTests.Events();

		handler.authorizeContent(PaywallTests.block(42), article, events);
		logIn("reader@news.example", "secret");
		TextView message = (TextView) PaywallTests.awaitDialogView(R.id.tvLoginMsg);
		AppTests.idleUntil(() -> message.length() > 0 || !events.list.isEmpty(), 20000);
		assertTrue(events.list.isEmpty());
		server.register("reader@news.example", "secret");
		logIn("reader@news.example", "secret");
		assertEquals("loginFailed", events.next());
		assertNull(handler.getUserId());

		server.subscribe("reader@news.example");
		handler.authorizeContent(PaywallTests.block(42), article, events);
		logIn("reader@news.example", "secret");
		assertEquals("authorized", events.next());
		handler.authorizeContent(PaywallTests.block(42), article, events);
		assertEquals("authorized", events.next());

		String user = handler.getUserId();
		assertTrue(user.startsWith("u"));
		assertEquals(user + " -> Not logged in", PaywallTests.logOutFromSettings());
		assertNull(handler.getUserId());
		handler.authorizeContent(PaywallTests.block(42), article, events);
		PaywallTests.awaitDialogView(android.R.id.button2).performClick();
		assertEquals("loginFailed", events.next());
	}

	private static void logIn(String user, String password) throws Exception {
		((EditText) PaywallTests.awaitDialogView(R.id.etUserName)).setText(user);
		((EditText) PaywallTests.awaitDialogView(R.id.etPassword)).setText(password);
		PaywallTests.awaitDialogView(android.R.id.button1).performClick();
	}
}
