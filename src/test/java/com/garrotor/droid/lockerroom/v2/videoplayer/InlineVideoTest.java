package com.garrotor.droid.lockerroom.v2.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garrotor.capi.ContentListener;
import com.garrotor.capi.ContentRequest;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.VerveError;
import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.DetailsActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HttpClientTestRunner.class)
public class InlineVideoTest {

	private static DisplayBlock block(DisplayBlock parent, int id) {
		if (parent.getId() == id) {
			return parent;
		}
		for (DisplayBlock child : parent.getDisplayBlocks()) {
			DisplayBlock found = block(child, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View find(View view, int id, boolean visible) {
		if (view.getId() == id && (!visible || view.getVisibility() == View.VISIBLE)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), id, visible);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static DetailsActivity playArticleVideo() throws Exception {
		VideoTests.startApp();
		DisplayBlock videos = block(VerveApplication.getInstance().getCAPI().getMenuHierarchy(), 45);
		final ContentResponse[] content = new ContentResponse[1];
		VerveApplication.getInstance().getCAPI().getContent(new ContentRequest(videos), new ContentListener() {
			@Override
			public void onContentRecieved(ContentResponse response) {
				content[0] = response;
			}

			@Override
			public void onContentFailed(VerveError error) {
				throw new AssertionError(error.toString());
			}
		});
		VideoTests.idleUntil(() -> content[0] != null);
		final DetailsActivity article = Robolectric.buildActivity(DetailsActivity.class,
				DetailsActivity.createIntent(videos, content[0].getItems(), 0, RuntimeEnvironment.getApplication())).setup().get();
		View root = article.getWindow().getDecorView();
		VideoTests.idleUntil(() -> find(root, R.id.imgVideoOverlay, true) != null);
		((View) find(root, R.id.imgVideoOverlay, true).getParent()).performClick();
		VideoTests.idleUntil(() -> player(article) != null && player(article).isVideoPlaying());
		return article;
	}

	@Test
	public void articleVideoGoesFullScreenAndCloses() throws Exception {
		DetailsActivity article = playArticleVideo();
		VideoPlayerFragment player = player(article);
		assertTrue(player.isDetailsActivity);
		View container = (View) player.getView().getParent().getParent();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().width);
		assertTrue(container.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT);
		assertFalse(fullScreen(article));

		player.getView().findViewById(R.id.toggleFullScreenButton).performClick();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().height);
		assertTrue(fullScreen(article));

		player.getView().findViewById(R.id.close_video).performClick();
		assertNull(player(article));
		assertNull(container.getParent());
		assertFalse(fullScreen(article));
	}

	@Test
	public void openingAVideoReplacesThePlayerStillRegistered() throws Exception {
		DetailsActivity article = playArticleVideo();
		String hls = player(article).getVideoUrl().replace(".mp4", ".m3u8");
		new VideoPlayerFragmentHandler(article).createVideoFragmentAndPlaceholder(article, new VideoPlayerParams("Highlights", hls, null, null), 0, false, false);
		assertEquals(hls, player(article).getVideoUrl());
	}

	private static VideoPlayerFragment player(DetailsActivity article) {
		return (VideoPlayerFragment) article.getSupportFragmentManager().findFragmentByTag(VideoPlayerFragmentHandler.VIDEO_PLAYER_FRAGMENT_TAG);
	}

	private static boolean fullScreen(DetailsActivity article) {
		return (article.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}
}
