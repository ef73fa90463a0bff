package com.garrotor.droid.lockerroom.v2.paywall.townnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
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

import standin.paywall.TownNewsServer;

@RunWith(HttpClientTestRunner.class)
public class TownNewsPaywallHandlerTest {
	private TownNewsServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void freeViewsRunOutLoginDialogThenLogoutFromSettings() throws Exception {
		server = new TownNewsServer();
		String api = server.start(false);
		PaywallHandler handler = PaywallTests.handler("paywall", "town-news, api=" + api
				+ ", key=test-partner-key, secret=test-partner-secret, general_free=1/day, premium_free=0/week");
		assertTrue(handler instanceof TownNewsPaywallHandler);
		assertEquals(PaywallHandler.loginApproach.AUTO_LOGIN, handler.getLoginApproach());
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		handler.init(host);
		List<ContentItem> articles = PaywallTests.articles();
		PaywallTests.Events events = new PaywallTests.Events();
		handler.authorizeContent(PaywallTests.block(42), articles.get(0), events);
		assertEquals("authorized", events.next());
		handler.authorizeContent(PaywallTests.block(42), articles.get(1), events);
		assertEquals("refused", events.next());

		server.register("reader@news.example", "secret");
		AppTests.idleUntil(() -> dialog(host) != null, 5000);
		View form = dialog(host).getView();
		((EditText) form.findViewById(R.id.townNewsUsername)).setText("reader@news.example");
		((EditText) form.findViewById(R.id.townNewsPassword)).setText("secret");
		form.findViewById(R.id.townNewsLoginButton).performClick();
		assertEquals("login", events.next());
		handler.authorizeContent(PaywallTests.block(42), articles.get(1), events);
		assertEquals("authorized", events.next());
		assertEquals("reader", handler.getUserId());

		assertEquals("reader -> Not logged in", PaywallTests.logOutFromSettings());
		assertNull(handler.getUserId());
	}

	private static DialogFragment dialog(FragmentActivity host) {
		return (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("PaywallDialog");
	}
}
