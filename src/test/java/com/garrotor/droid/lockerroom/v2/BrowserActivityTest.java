package com.garrotor.droid.lockerroom.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HttpClientTestRunner.class)
public class BrowserActivityTest {

	@Test
	public void browserShowsPageFollowsLinksAndGoesBack() throws Exception {
		String base = AppTests.startServers();
		AppTests.launch();
		Intent intent = BrowserActivity.createIntent("Breaking", base + "stories/a-2.html", VerveApplication.getInstance());
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		AppTests.idleUntil(() -> StaticLinkTest.webView(browser.getWindow().getDecorView()) != null, 5000);
		WebView page = StaticLinkTest.webView(browser.getWindow().getDecorView());
		assertEquals("Breaking", ((TextView) browser.findViewById(R.id.textLeft)).getText().toString());
		assertEquals(base + "stories/a-2.html", shadowOf(page).getLastLoadedUrl());

		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, base + "stories/a-3.html"));
		shadowOf(page).pushEntryToHistory(base + "stories/a-2.html");
		shadowOf(page).pushEntryToHistory(base + "stories/a-3.html");
		browser.onBackPressed();
		assertEquals(base + "stories/a-2.html", page.getUrl());
		assertFalse(browser.isFinishing());
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
	}
}
