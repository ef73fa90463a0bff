/*
 * Fullscreen video strategy for API 19 and later. showCustomView stores the view and callback from
 * the web chrome client and starts FullscreenVideoActivity, which then calls
 * addFullscreenVideoView to adopt the stored view. removeFullscreenVideoView detaches the view
 * again and tells the chrome client to hide the custom view, and hideCustomView clears the stored
 * state. A non-null stored callback marks that a fullscreen view is active.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import si.garratia.inuit.android.log.Logger2;

public class VideoChromeClientApi19 implements VideoChromeStrategy {
	private View fullscreenView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private FullscreenChromeClient chromeClient;

	public VideoChromeClientApi19(FullscreenChromeClient chromeClient) {
		this.chromeClient = chromeClient;
	}

	@Override
	public void showCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
		Logger2.debug("VideoWebChromeClient - API 19+ - onShowCustomView");

		// Views that are not a FrameLayout are ignored, so no state is stored and no activity is
		// started.
		if (view instanceof FrameLayout) {
			// if a view already exists then immediately terminate the new one
			if (this.customViewCallback != null) {
				// Without this. the name refers to the parameter, so the incoming request is
				// dismissed and the stored view stays in place.
				customViewCallback.onCustomViewHidden();
				return;
			}

			this.fullscreenView = view;
			this.customViewCallback = customViewCallback;

			VideoWebView webView = chromeClient.getVideoWebView();
			Intent fullscreen = FullscreenVideoActivity.createIntent(webView.getContext(),
					chromeClient);
			webView.getActivityContext().startActivity(fullscreen);
		}
	}

	@Override
	public void hideCustomView() {
		Logger2.debug("VideoWebChromeClient - API 19+ - onHideCustomView");

		// Callbacks whose class name contains .chromium. are not notified, but the stored state is
		// cleared either way.
		if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
			customViewCallback.onCustomViewHidden();
		}

		fullscreenView = null;
		customViewCallback = null;
	}

	@Override
	public boolean addFullscreenVideoView(FullscreenVideoActivity fullscreenVideoActivity) {
		Logger2.debug("VideoWebChromeClient - API 19+ - addFullscreenVideoView");

		// The view is adopted only while it has no parent, so a repeat call while it is still
		// attached returns false.
		if (fullscreenView != null && fullscreenView.getParent() == null) {
			// Registering the activity lets VideoWebView serve the window service from it while in
			// fullscreen video mode.
			chromeClient.getVideoWebView().setFullscreenActivityContext(fullscreenVideoActivity);
			fullscreenVideoActivity.setVideoView(fullscreenView);

			return true;
		}

		return false;
	}

	@Override
	public void removeFullscreenVideoView() {
		Logger2.debug("VideoWebChromeClient - API 19+ - removeFullscreenVideoView");

		if (fullscreenView != null) {
			ViewParent videoViewParent = fullscreenView.getParent();
			if (videoViewParent != null && videoViewParent instanceof ViewGroup) {
				((ViewGroup) videoViewParent).removeView(fullscreenView);
			}
		}

		chromeClient.onHideCustomView();
	}

	@Override
	public void pauseFullscreenVideoView() {
		Logger2.debug("VideoWebChromeClient - API 19+ - pauseFullscreenVideoView");

		if (fullscreenView != null) {
			View videoView = ((FrameLayout) fullscreenView).getFocusedChild();

			try {
				Class<?> VideoSurfaceViewClass = Class
						.forName("com.android.org.chromium.content.browser.ContentVideoView$VideoSurfaceView");
				// The focused child is taken to be the inner VideoSurfaceView, whose synthetic
				// this$0 field leads to the enclosing ContentVideoView, and pause is invoked on
				// that. Any other child type fails here and is only logged.
				Field this0Field = VideoSurfaceViewClass.getDeclaredField("this$0");
				this0Field.setAccessible(true);
				Class<?> ContentVideoViewClass = this0Field.getType();
				Method pauseMethod = ContentVideoViewClass.getMethod("pause");
				pauseMethod.invoke(this0Field.get(videoView));
			} catch (Exception e) {
				Logger2.warning("Failed to pause fullscreen video. Not instance of ContentVideoView!?", e);
			}
		}
	}

	@Override
	public void showFullscreenMediaControls() {
		Logger2.debug("VideoWebChromeClient - API 19+ - showFullscreenMediaControls");
	}

}
