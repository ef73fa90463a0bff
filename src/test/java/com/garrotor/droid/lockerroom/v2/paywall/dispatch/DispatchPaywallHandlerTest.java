package com.garrotor.droid.lockerroom.v2.paywall.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallTests;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.paywall.DispatchServer;

@RunWith(HttpClientTestRunner.class)
public class DispatchPaywallHandlerTest {
	private DispatchServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void signInPromptLoginProductCheckThenLogoutFromSettings() throws Exception {
		server = new DispatchServer();
		String base = server.start(false);
		PaywallHandler handler = PaywallTests.handler("paywall", "dispatch", "dispatch_pw_base_url", base,
				"dispatch_pw_register_url", base + "/register", "dispatch_pw_forgot_password_url", base + "/forgot",
				"dispatch_pw_contact_support_url", base + "/support", "dispatch_pw_privacy_policy_url", base + "/privacy",
				"dispatch_pw_subscribe_url", base + "/subscribe", "dispatch_pw_product_name", "digital");
		assertTrue(handler instanceof DispatchPaywallHandler);
		assertEquals(PaywallHandler.loginApproach.AUTO_LOGIN, handler.getLoginApproach());
		handler.init(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		ContentItem article = PaywallTests.articles().get(0);
		PaywallTests.Events events = new PaywallTests.Events();

		handler.authorizeContent(PaywallTests.block(42), article, events);
		PaywallTests.awaitDialogText(R.string.dispatch_pw_button_sign_in).performClick();
		logIn("reader@news.example", "secret");
		PaywallTests.awaitDialogText(R.string.dispatch_pw_sign_in_again).performClick();

		server.register("reader@news.example", "secret");
		logIn("reader@news.example", "secret");
		PaywallTests.awaitDialogText(R.string.dispatch_pw_button_learn_more);
		PaywallTests.awaitDialogText(R.string.dispatch_pw_button_no_thanks).performClick();
		assertEquals("loginFailed", events.next());

		server.subscribe("reader@news.example");
		handler.authorizeContent(PaywallTests.block(42), article, events);
		assertEquals("authorized", events.next());
		assertEquals("reader@news.example -> Not logged in", PaywallTests.logOutFromSettings());
		handler.authorizeContent(PaywallTests.block(42), article, events);
		PaywallTests.awaitDialogText(R.string.dispatch_pw_button_sign_in);
	}

	private static void logIn(String user, String password) throws Exception {
		View form = PaywallTests.awaitDialogView(R.id.login_title_text).getRootView();
		((EditText) form.findViewById(R.id.username)).setText(user);
		((EditText) form.findViewById(R.id.password)).setText(password);
		form.findViewById(R.id.button).performClick();
	}
}
