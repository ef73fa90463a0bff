package com.garrotor.droid.lockerroom.v2.paywall.syncronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.g.paymeter.PayMeterSessionClient;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallTests;
import com.garrotor.droid.lockerroom.v2.paywall.dispatchsyncronex.DispatchSyncronexPaywallHandler;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.paywall.SyncronexServer;

@RunWith(HttpClientTestRunner.class)
public class SyncronexPaywallHandlerTest {
	private SyncronexServer server;
	private String base;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void freeViewsRunOutThenLoginIntentSignsInSubscriber() throws Exception {
		PaywallHandler handler = syncronexHandler();
		assertTrue(handler instanceof SyncronexPaywallHandler);
		readAndLogIn(handler, false);
	}

	@Test
	public void dispatchSyncronexReadsChainedUrls() throws Exception {
		server = new SyncronexServer();
		base = server.start(false);
		PaywallHandler handler = PaywallTests.handler("paywall", "dispatch-syncronex, authorization_url="
				+ URLEncoder.encode(base + "/authorize", "UTF-8") + ", login_url=" + URLEncoder.encode(base + "/signin/%@", "UTF-8")
				+ ", forgot_my_password_url=" + URLEncoder.encode(base + "/password", "UTF-8"));
		assertTrue(handler instanceof DispatchSyncronexPaywallHandler);
		readAndLogIn(handler, true);
	}

	@Test
	public void signedInUnpaidReaderIsRefusedWithOrWithoutTheServiceAndAPaidOneReads() throws Exception {
		PaywallHandler handler = syncronexHandler();
		handler.init(VerveApplication.getInstance());
		server.register("reader@news.example", "secret");
		Activity login = Robolectric.buildActivity(SyncronexLoginActivity.class, handler.getLoginIntent()).setup().get();
		signIn(login, "reader@news.example", "secret");
		AppTests.idleUntil(login::isFinishing, 20000);
		ContentItem article = PaywallTests.articles().get(0);
		PaywallTests.Events events = new PaywallTests.Events();
		for (String expected : new String[] {"refused", "authorized"}) {
			handler.authorizeContent(PaywallTests.block(42), article, events);
			assertEquals(expected, events.next());
			server.stop();
			handler.authorizeContent(PaywallTests.block(42), article, events);
			assertEquals(expected, events.next());
			server.start("127.0.0.1", Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)), false);
			server.subscribe("reader@news.example");
		}
		// what is known of the paid subscription outlives the process
		assertTrue(new PayMeterSessionClient(VerveApplication.getInstance(), "Android Phone").isPaidSubscriber());
	}

	@Test
	public void readerWithLongCredentialsSignsIn() throws Exception {
		PaywallHandler handler = syncronexHandler();
		handler.init(VerveApplication.getInstance());
		String email = "firstname.middlename.lastname@regional-news.example";
		server.register(email, "correct horse battery");
		Activity login = Robolectric.buildActivity(SyncronexLoginActivity.class, handler.getLoginIntent()).setup().get();
		signIn(login, email, "correct horse battery");
		AppTests.idleUntil(login::isFinishing, 20000);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	private PaywallHandler syncronexHandler() throws Exception {
		server = new SyncronexServer();
		base = server.start(false);
		return PaywallTests.handler("paywall", "syncronex", "syncronex_authorize_url", base + "/authorize",
				"syncronex_sign_in_url", base + "/signin/%@", "syncronex_password_url", base + "/password");
	}

	private void readAndLogIn(PaywallHandler handler, boolean dispatch) throws Exception {
		handler.init(VerveApplication.getInstance());
		ContentItem article = PaywallTests.articles().get(0);
		PaywallTests.Events events = new PaywallTests.Events();
		for (int i = 0; i < 3; i++) {
			handler.authorizeContent(PaywallTests.block(42), article, events);
			assertEquals("authorized", events.next());
		}
		handler.authorizeContent(PaywallTests.block(42), article, events);
		assertEquals("requiresLogin", events.next());

		assertEquals(PaywallHandler.loginApproach.USE_LOGIN_INTENT, handler.getLoginApproach());
		Intent intent = handler.getLoginIntent();
		assertEquals(SyncronexLoginActivity.class.getName(), intent.getComponent().getClassName());
		Activity login = Robolectric.buildActivity(SyncronexLoginActivity.class, intent).setup().get();
		signIn(login, "reader@news.example", "secret");
		EditText password = (EditText) login.findViewById(R.id.password);
		AppTests.idleUntil(() -> password.getText().length() == 0, 20000);
		assertFalse(login.isFinishing());

		server.register("reader@news.example", "secret");
		server.subscribe("reader@news.example");
		signIn(login, "reader@news.example", "secret");
		AppTests.idleUntil(login::isFinishing, 20000);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		handler.authorizeContent(PaywallTests.block(42), article, events);
		assertEquals("authorized", events.next());
		assertEquals("reader@news.example", dispatch ? DispatchSyncronexPaywallHandler.getPayMeterClient().getUserName()
				: SyncronexPaywallHandler.getPayMeterClient().getUserName());
	}

	private static void signIn(Activity login, String user, String password) {
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.sign_in_button).performClick();
	}
}
