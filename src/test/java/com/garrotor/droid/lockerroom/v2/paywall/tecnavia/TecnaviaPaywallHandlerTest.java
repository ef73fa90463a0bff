package com.garrotor.droid.lockerroom.v2.paywall.tecnavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallTests;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.paywall.TecnaviaServer;

@RunWith(HttpClientTestRunner.class)
public class TecnaviaPaywallHandlerTest {
	private TecnaviaServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void freeArticlesRunOutThenPopupLoginAuthorizes() throws Exception {
		server = new TecnaviaServer();
		server.start("127.0.0.10", 80, false);
		PaywallHandler handler = PaywallTests.handler("paywall", "Technavia", "tecnavia_app_id", "testapp");
		assertTrue(handler instanceof TecnaviaPaywallHandler);
		assertEquals(PaywallHandler.loginApproach.AUTO_LOGIN, handler.getLoginApproach());
		handler.init(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		AppTests.idleUntil(TecnaviaPaywallHandler::isPaywallInitialized, 20000);
		List<ContentItem> articles = PaywallTests.articles();
		PaywallTests.Events events = new PaywallTests.Events();
		for (int i = 0; i < 3; i++) {
			handler.authorizeContent(PaywallTests.block(42), articles.get(i), events);
			assertEquals("authorized", events.next());
		}
		handler.authorizeContent(PaywallTests.block(42), articles.get(3), events);
		assertEquals("refused", events.next());
		Intent popup = popup("popup=paywall");
		assertEquals(TaMeteredPaywallPopups.class.getName(), popup.getComponent().getClassName());

		server.register("reader@news.example", "secret");
		server.subscribe("reader@news.example");
		Uri page = Uri.parse(popup.getStringExtra("URL"));
		HttpURLConnection form = (HttpURLConnection) new URL("http://testapp.pw.paywall.example/include_android4.php?service=popups&popup=login"
				+ "&ta_MACHINE_ID=" + page.getQueryParameter("ta_MACHINE_ID") + "&ACI=" + Uri.encode(page.getQueryParameter("ACI"))).openConnection();
		form.setInstanceFollowRedirects(false);
		form.setDoOutput(true);
		try (OutputStream out = form.getOutputStream()) {
			out.write("user=reader%40news.example&password=secret".getBytes("UTF-8"));
		}
		assertEquals(302, form.getResponseCode());
		TaMeteredPaywallPopups activity = Robolectric.buildActivity(TaMeteredPaywallPopups.class, popup).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.ta_paywall_webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, form.getHeaderField("Location"));
		assertEquals("authorized", events.next());
		handler.authorizeContent(PaywallTests.block(42), articles.get(4), events);
		assertEquals("authorized", events.next());
	}

	@Test
	public void popupLoadsAnOrdinaryLinkOnce() throws Exception {
		server = new TecnaviaServer();
		server.start("127.0.0.10", 80, false);
		Intent popup = new Intent(VerveApplication.getInstance(), TaMeteredPaywallPopups.class)
				.putExtra("URL", "http://testapp.pw.paywall.example/include_android4.php?service=popups&popup=paywall");
		TaMeteredPaywallPopups activity = Robolectric.buildActivity(TaMeteredPaywallPopups.class, popup).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.ta_paywall_webview);
		String link = "http://testapp.pw.paywall.example/include_android4.php?service=popups&popup=login";
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertEquals(link, shadowOf(web).getLastLoadedUrl());
	}

	private static Intent popup(String page) throws Exception {
		final Intent[] found = new Intent[1];
		AppTests.idleUntil(() -> {
			Intent next;
			while ((next = shadowOf(VerveApplication.getInstance()).getNextStartedActivity()) != null) {
				if (String.valueOf(next.getStringExtra("URL")).contains(page)) {
					found[0] = next;
				}
			}
			return found[0] != null;
		}, 20000);
		return found[0];
	}
}
