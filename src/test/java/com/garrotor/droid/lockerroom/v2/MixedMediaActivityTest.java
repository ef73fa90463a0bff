package com.garrotor.droid.lockerroom.v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.MediaListener;
import com.garrotor.capi.VerveError;
import com.garrotor.capi.server.ContentApiServer;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.managers.ContentApiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HttpClientTestRunner.class)
public class MixedMediaActivityTest {

	private static List<String> savedMedia() throws Exception {
		final List<String> urls = new ArrayList<String>();
		final boolean[] done = new boolean[1];
		VerveApplication.getInstance().getCAPI().getMedia(new MediaListener() {
			@Override
			public void onMediaRecieved(List<MediaItem> items) {
				for (MediaItem item : items) {
					urls.add(item.getUrl());
				}
				done[0] = true;
			}

			@Override
			public void onMediaFailed(VerveError error) {
				done[0] = true;
			}

			@Override
			public void onFullImagePathRecieved(String path) {
			}

			@Override
			public void onFullImagePathFailed(Exception e) {
			}
		}, true);
		AppTests.idleUntil(() -> done[0], 10000);
		return urls;
	}

	/** Opens the Photos section and taps the fireworks gallery; returns the intent it starts. */
	private static Intent tapFireworksGallery(NavigationActivity main) throws Exception {
		NavigationActivityTest.openSection(main, "Photos");
		AppTests.idleUntil(() -> NavigationActivityTest.rows(main) > 0, 10000);
		NavigationActivityTest.clickRow((RecyclerView) main.findViewById(R.id.recyclerView), "Photos: New Year fireworks over the river");
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void galleryPhotoSavesAndRemoves() throws Exception {
		NavigationActivity main = NavigationActivityTest.startMain();
		Intent intent = tapFireworksGallery(main);
		assertEquals(MixedMediaActivity.class.getName(), intent.getComponent().getClassName());

		MixedMediaActivity gallery = Robolectric.buildActivity(MixedMediaActivity.class, intent).setup().get();
		View save = gallery.findViewById(R.id.button_image_save);
		View remove = gallery.findViewById(R.id.button_image_remove);
		AppTests.idleUntil(() -> save.getVisibility() == View.VISIBLE, 10000);
		save.performClick();
		assertEquals(View.GONE, save.getVisibility());
		assertEquals(View.VISIBLE, remove.getVisibility());
		AppTests.idleUntil(() -> !savedMedia().isEmpty(), 10000);
		assertEquals(Arrays.asList(ContentApiServer.start() + "media/p-1-1.jpg"), savedMedia());

		remove.performClick();
		assertEquals(View.VISIBLE, save.getVisibility());
		AppTests.idleUntil(() -> savedMedia().isEmpty(), 10000);
	}

	@Test
	public void photoOfOneItemSaves() throws Exception {
		NavigationActivity main = NavigationActivityTest.startMain();
		Intent listed = tapFireworksGallery(main);
		ContentApiManager.ContentCache cache = VerveApplication.getInstance().getCAPI()
				.getFromCache(listed.getStringExtra("ContentApiManager.VerveActivityCacheId"));
		ContentItem story = null;
		for (ContentItem item : cache.getContentItems()) {
			story = "Photos: New Year fireworks over the river".equals(item.getTitle()) ? item : story;
		}

		// One item's photos, as a tap on a story's gallery thumbnail opens them
		Intent intent = MixedMediaActivity.createIntent(cache.getDisplayBlock(), story, 0, false, main);
		MixedMediaActivity gallery = Robolectric.buildActivity(MixedMediaActivity.class, intent).setup().get();
		View save = gallery.findViewById(R.id.button_image_save);
		AppTests.idleUntil(() -> save.getVisibility() == View.VISIBLE, 10000);
		save.performClick();
		assertEquals(View.GONE, save.getVisibility());
		AppTests.idleUntil(() -> !savedMedia().isEmpty(), 10000);
		assertEquals(Arrays.asList(ContentApiServer.start() + "media/p-1-1.jpg"), savedMedia());
	}
}
