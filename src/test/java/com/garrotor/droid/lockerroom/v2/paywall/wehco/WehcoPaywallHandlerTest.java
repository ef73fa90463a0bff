package com.garrotor.droid.lockerroom.v2.paywall.wehco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.shadows.ShadowToast;

import standin.paywall.WehcoServer;

@RunWith(HttpClientTestRunner.class)
public class WehcoPaywallHandlerTest {
	private WehcoServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void freeViewsRunOutThenLoginDialog() throws Exception {
		readAndLogIn("democrat_gazette");
	}

	@Test
	public void arkansasGroupPostsLogin() throws Exception {
		readAndLogIn("arkansas_democrat_gazette");
	}

	private void readAndLogIn(String pubGroup) throws Exception {
		server = new WehcoServer();
		String base = server.start(false);
		PaywallHandler handler = PaywallTests.handler("paywall", "wehco", "wehco_authentication_url", base + "/verify",
				"wehco_registration_url", base + "/register", "wehco_pub_group", pubGroup, "wehco_free_page_views", "2");
		assertTrue(handler instanceof WehcoPaywallHandler);
		assertEquals(PaywallHandler.loginApproach.AUTO_LOGIN, handler.getLoginApproach());
		handler.init(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		List<ContentItem> articles = PaywallTests.articles();
		PaywallTests.Events events = new PaywallTests.Events();
		for (int i = 0; i < 2; i++) {
			handler.authorizeContent(PaywallTests.block(42), articles.get(i), events);
			assertEquals("authorized", events.next());
		}
		handler.authorizeContent(PaywallTests.block(42), articles.get(0), events);
		assertEquals("authorized", events.next());
		handler.authorizeContent(PaywallTests.block(42), articles.get(2), events);
		assertEquals("refused", events.next());
		handler.authorizeContent(PaywallTests.block(43), articles.get(2), events);
		assertEquals("authorized", events.next());

		logIn("reader@news.example", "secret");
		AppTests.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		assertEquals("Login failed. Check your email and password.", ShadowToast.getTextOfLatestToast());
		assertTrue(events.list.isEmpty());
		server.register("reader@news.example", "secret");
		logIn("reader@news.example", "secret");
		assertEquals("login", events.next());
		handler.authorizeContent(PaywallTests.block(42), articles.get(3), events);
		assertEquals("authorized", events.next());
	}

	private static void logIn(String user, String password) throws Exception {
		View form = PaywallTests.awaitDialogView(R.id.button_login).getRootView();
		((EditText) form.findViewById(R.id.username)).setText(user);
		((EditText) form.findViewById(R.id.password)).setText(password);
		form.findViewById(R.id.password).requestFocus();
		form.findViewById(R.id.button_login).performClick();
	}
}
