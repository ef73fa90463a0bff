package com.garrotor.droid.lockerroom.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentListener;
import com.garrotor.capi.ContentRequest;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.data.ThreadLatch;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.detailshandling.MiddleAdInjectionPosHandler;
import com.garrotor.droid.lockerroom.v2.fragments.GalleryThumbsFragment;
import com.garrotor.droid.lockerroom.v2.fragments.ShareDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(HttpClientTestRunner.class)
public class DetailsActivityTest {
	private static final String TITLE = "City council approves new stadium lease";
	private DetailsActivity details;

	/** Opens the story from the main screen's listing, scrolled down to its row, as a tap on the row does. */
	static Intent openFromListing(String title) throws Exception {
		NavigationActivity main = NavigationActivityTest.startMain();
		RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
		AppTests.idleUntil(() -> {
			boolean shown = NavigationActivityTest.rows(main) > 0 && NavigationActivityTest.texts(list).contains(title);
			list.scrollBy(0, shown ? 0 : 100);
			return shown;
		}, 10000);
		NavigationActivityTest.clickRow(list, title);
		return shadowOf(main).getNextStartedActivity();
	}

	static WebView webViewShowing(View view, String text) {
		if (view instanceof WebView) {
			ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
			return data != null && data.data.contains(text) ? (WebView) view : null;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webViewShowing(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private WebView story() throws Exception {
		AppTests.idleUntil(() -> {
			NavigationActivityTest.layout(details);
			return webViewShowing(details.getWindow().getDecorView(), TITLE) != null;
		}, 10000);
		return webViewShowing(details.getWindow().getDecorView(), TITLE);
	}

	@Before
	public void open() throws Exception {
		Intent intent = openFromListing(TITLE);
		assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
		details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
	}

	private List<String> savedTitles() throws Exception {
		DisplayBlock saved = null;
		for (DisplayBlock block : VerveApplication.getInstance().getCAPI().getMenuHierarchy().getDisplayBlocks()) {
			saved = block.getType().contains("savedNews") ? block : saved;
		}
		final List<String> titles = new ArrayList<String>();
		final boolean[] done = new boolean[1];
		VerveApplication.getInstance().getCAPI().getContent(new ContentRequest(saved), new ContentListener() {
			@Override
			public void onContentRecieved(ContentResponse response) {
				for (ContentItem item : response.getItems()) {
					titles.add(item.getTitle());
				}
				done[0] = true;
			}

			@Override
			public void onContentFailed(VerveError error) {
				done[0] = true;
			}
		});
		AppTests.idleUntil(() -> done[0], 10000);
		return titles;
	}

	@Test
	public void storySavesAndUnsaves() throws Exception {
		View page = story();
		while (page.findViewById(R.id.saveDetailsImage) == null) {
			page = (View) page.getParent();
		}
		View save = page.findViewById(R.id.saveDetailsImage);
		View unsave = page.findViewById(R.id.unSaveDetailsImage);
		save.performClick();
		assertEquals(View.GONE, save.getVisibility());
		assertEquals(View.VISIBLE, unsave.getVisibility());
		assertEquals(Arrays.asList(TITLE), savedTitles());

		unsave.performClick();
		assertEquals(View.VISIBLE, save.getVisibility());
		assertEquals(Arrays.asList(), savedTitles());
	}

	@Test
	public void storyWithVideoAsksForAutoPlayConsent() throws Exception {
		askForAutoPlay();
	}

	/** On Wi-Fi with autoplay on, pages the story to its video and waits for the consent dialog. */
	private void askForAutoPlay() throws Exception {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) details.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		SettingsManager.getInstance().setAutoPlayVideos(true);
		story();
		((ViewPager) details.findViewById(R.id.details_gallery_pager)).setCurrentItem(4, false);
		AppTests.idleUntil(() -> {
			NavigationActivityTest.layout(details);
			return details.getSupportFragmentManager().findFragmentByTag("AutoVideoPlay") != null;
		}, 10000);
	}

	@Test
	public void autoPlayedVideoKeepsItsStoryTitleAndCaption() throws Exception {
		askForAutoPlay();
		((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("AutoVideoPlay")).getView().findViewWithTag("positive").performClick();
		AppTests.idleUntil(() -> !details.getVideoTitle().isEmpty(), 10000);
		assertEquals("Blazers rally past Jazz in overtime", details.getVideoTitle());
		assertEquals("Overtime highlights", details.getVideoCaption());
	}

	@Test
	public void shareActionOpensShareDialog() throws Exception {
		WebView story = story();
		assertTrue(shadowOf(story).getLastLoadDataWithBaseURL().data.contains("href=\"http://share_action\""));
		ResolveInfo chat = new ResolveInfo();
		chat.activityInfo = new ActivityInfo();
		chat.activityInfo.packageName = chat.activityInfo.processName = "com.example.chat";
		chat.activityInfo.name = "com.example.chat.Share";
		chat.activityInfo.applicationInfo = new ApplicationInfo();
		chat.activityInfo.applicationInfo.packageName = "com.example.chat";
		shadowOf(details.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
		shadowOf(story).getWebViewClient().shouldOverrideUrlLoading(story, "http://share_action");
		shadowOf(Looper.getMainLooper()).idle();
		boolean shown = false;
		for (Fragment f : details.getSupportFragmentManager().getFragments()) {
			shown |= f instanceof ShareDialogFragment && ((ShareDialogFragment) f).getDialog().isShowing();
		}
		assertTrue(shown);
	}

	@Test
	public void commentActionOpensStoryComments() throws Exception {
		WebView story = story();
		assertTrue(shadowOf(story).getLastLoadDataWithBaseURL().data.contains("style=\"display: block;\" href=\"http://comment_action\""));
		shadowOf(story).getWebViewClient().shouldOverrideUrlLoading(story, "http://comment_action");
		Intent intent = shadowOf(details).getNextStartedActivity();
		assertEquals(CommentsActivity.class.getName(), intent.getComponent().getClassName());
		CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
		AppTests.idleUntil(() -> webViewShowing(comments.getWindow().getDecorView(), "stories/a-1.html") != null, 10000);
		WebView thread = webViewShowing(comments.getWindow().getDecorView(), "stories/a-1.html");
		String page = shadowOf(thread).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("this.page.title = '" + TITLE + "';"));
		assertTrue(page.contains("lockerroom.disqus.com"));

		assertFalse(shadowOf(thread).getWebViewClient().shouldOverrideUrlLoading(thread, "https://disqus.com/by/reader/"));
		comments.onBackPressed();
		assertFalse(comments.isFinishing());
		comments.onBackPressed();
		assertTrue(comments.isFinishing());
	}

	@Test
	public void galleryStoryThumbnailOpensItsPhoto() throws Exception {
		DetailsActivity story = Robolectric.buildActivity(DetailsActivity.class, openFromListing("Downtown bakery wins regional award")).setup().get();
		GalleryThumbsFragment gallery = (GalleryThumbsFragment) story.getSupportFragmentManager().getFragments().get(0);
		WebView header = (WebView) gallery.getView().findViewById(R.id.webView);
		shadowOf(header).getWebViewClient().onPageFinished(header, null);
		RecyclerView grid = (RecyclerView) gallery.getViewForTouchInteraction();
		AppTests.idleUntil(() -> {
			NavigationActivityTest.layout(story);
			return grid.getChildCount() == 3;
		}, 10000);
		grid.getChildAt(1).performClick();
		Intent intent = shadowOf(story).getNextStartedActivity();
		MixedMediaActivity photos = Robolectric.buildActivity(MixedMediaActivity.class, intent).setup().get();
		assertEquals(1, ((ViewPager) photos.findViewById(R.id.gallery_pager)).getCurrentItem());
	}

	/** The gate that the gallery grid's scrolling closes and opens for image downloads. */
	@Test
	public void imageGateReportsSuspendedOnlyWhileSuspended() {
		ThreadLatch gate = new ThreadLatch();
		assertFalse(gate.isSuspended());
		gate.suspend();
		assertTrue(gate.isSuspended());
		gate.resume();
		assertFalse(gate.isSuspended());
	}

	@Test
	public void thumbnailUrlJoinsItsSizeWithOneQueryString() throws Exception {
		MediaItem photo = new MediaItem();
		photo.setMediaType("image/jpeg");
		photo.setThumbUrl("http://media.example/photo.jpg");
		assertEquals("http://media.example/photo.jpg?width=284&height=160&crop=true", VerveUtils.getThumbUrl(photo, 284, 160, true));
	}

	@Test
	public void middleAdGoesBetweenParagraphs() throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			body.append("<p>Paragraph ").append(i).append(" of the story, long enough to read as a paragraph.</p>\n");
		}
		int pos = new MiddleAdInjectionPosHandler(body.toString()).getInjectionPositionForPercentage(50);
		assertTrue(body.substring(0, pos).endsWith("</p>"));

		StringBuilder text = new StringBuilder();
		while (text.length() < 400) {
			text.append("plain words of a story without markup ");
		}
		pos = new MiddleAdInjectionPosHandler(text.toString()).getInjectionPositionForPercentage(80);
		assertEquals(' ', text.charAt(pos - 1));
	}
}
