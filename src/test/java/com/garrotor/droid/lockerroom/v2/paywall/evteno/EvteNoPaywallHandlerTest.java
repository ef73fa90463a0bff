package com.garrotor.droid.lockerroom.v2.paywall.evteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.evteno.android.SubscriptionClient;
import com.evteno.android.activities.Cover;
import com.evteno.android.activities.SignIn;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallTests;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.paywall.EvteNoServer;

@RunWith(HttpClientTestRunner.class)
public class EvteNoPaywallHandlerTest {
	private EvteNoServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void freeTicksRunOutCoverThenSubscriberSignsInWhileAFreePlanStaysOut() throws Exception {
		server = new EvteNoServer();
		server.start("127.0.0.11", 443, true);
		PaywallHandler handler = PaywallTests.handler("paywall", "evteno", "evteno_zoneuuid", "test-zone");
		assertTrue(handler instanceof EvteNoPaywallHandler);
		assertEquals(PaywallHandler.loginApproach.AUTO_LOGIN, handler.getLoginApproach());
		handler.init(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		List<ContentItem> articles = PaywallTests.articles();
		PaywallTests.Events events = new PaywallTests.Events();
		for (int i = 0; i < 3; i++) {
			handler.authorizeContent(PaywallTests.block(42), articles.get(i), events);
			assertEquals("authorized", events.next());
		}
		handler.authorizeContent(PaywallTests.block(42), articles.get(3), events);
		assertEquals("refused", events.next());
		Intent lightbox = shadowOf(VerveApplication.getInstance()).getNextStartedActivity();
		assertEquals(Cover.class.getName(), lightbox.getComponent().getClassName());
		handler.authorizeContent(PaywallTests.block(42), articles.get(3), events);
		assertEquals("loginFailed", events.next());

		server.register("reader@news.example", "secret");
		server.subscribe("reader@news.example");
		Activity cover = Robolectric.buildActivity(Cover.class, lightbox).setup().get();
		cover.findViewById(R.id.pp_sign_in).performClick();
		Intent signInIntent = shadowOf(cover).getNextStartedActivity();
		assertEquals(SignIn.class.getName(), signInIntent.getComponent().getClassName());
		Activity signIn = Robolectric.buildActivity(SignIn.class, signInIntent).setup().get();
		((TextView) signIn.findViewById(R.id.pp_email)).setText("reader@news.example");
		((TextView) signIn.findViewById(R.id.pp_password)).setText("secret");
		signIn.findViewById(R.id.pp_sign_in).performClick();
		AppTests.idleUntil(signIn::isFinishing, 20000);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		handler.authorizeContent(PaywallTests.block(42), articles.get(3), events);
		assertEquals("authorized", events.next());

		// a new account on the free plan stays at the wall (EvteNoClientTest buys a paid plan)
		SubscriptionClient store = SubscriptionClient.getInstance();
		assertNull(store.createAccount("Ann", "Reader", "ann@news.example", "secret", "1", "blue", "false"));
		assertTrue(store.subscribe("103").contains("sub_id"));
		handler.authorizeContent(PaywallTests.block(42), articles.get(3), events);
		assertEquals("refused", events.next());
	}
}
