package com.garrotor.droid.lockerroom.v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HttpClientTestRunner.class)
public class LiveStreamingActivityTest {

	@Test
	public void liveStreamScreenShowsTheStream() throws Exception {
		NavigationActivity main = NavigationActivityTest.startMain();
		AppTests.idleUntil(() -> VerveApplication.getInstance().getCAPI().getLiveStreamingItem() != null, 10000);
		LiveStreamingActivity live = Robolectric.buildActivity(LiveStreamingActivity.class, LiveStreamingActivity.createIntent(main)).setup().get();
		AppTests.idleUntil(() -> StaticLinkTest.webView(live.getWindow().getDecorView()) != null
				&& shadowOf(StaticLinkTest.webView(live.getWindow().getDecorView())).getLastLoadDataWithBaseURL() != null, 5000);
		WebView stream = StaticLinkTest.webView(live.getWindow().getDecorView());
		assertEquals("Live", ((TextView) live.findViewById(R.id.textLeft)).getText().toString());
		assertEquals(VerveApplication.getInstance().getCAPI().getLiveStreamingItem().getDeliveryValue(),
				shadowOf(stream).getLastLoadDataWithBaseURL().data);
		assertEquals(live.getString(R.string.template_base_url), shadowOf(stream).getLastLoadDataWithBaseURL().baseUrl);
	}
}
