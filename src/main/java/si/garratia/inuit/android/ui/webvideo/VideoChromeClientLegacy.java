/*
 * Fullscreen video strategy for older platforms, where the custom view holds a VideoView.
 * showCustomView stores the view, callback and VideoView, registers this object as the player's
 * prepared, completion and error listener, and starts FullscreenVideoActivity.
 * addFullscreenVideoView then places the view in that activity and attaches a MediaController.
 * onPrepared removes the loading indicator and shows the controls. onCompletion forwards to the
 * chrome client's listener, and hideCustomView clears all stored state.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import si.garratia.inuit.android.log.Logger2;

public class VideoChromeClientLegacy implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, VideoChromeStrategy {
	private View fullscreenView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private VideoView videoView;
	private MediaController mediaController;
	private FullscreenChromeClient chromeClient;

	public VideoChromeClientLegacy(FullscreenChromeClient chromeClient) {
		this.chromeClient = chromeClient;
	}

	@Override
	public void showCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
		Logger2.debug("VideoWebChromeClient - API <11 - onShowCustomView");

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

			// The focused child of the frame is taken as the player. Anything else is rolled back
			// through hideCustomView, which also dismisses the callback just stored.
			View videoView = ((FrameLayout) view).getFocusedChild();
			if (videoView instanceof VideoView) {
				this.videoView = (VideoView) videoView;
				this.videoView.setOnPreparedListener(this);
				this.videoView.setOnCompletionListener(this);
				this.videoView.setOnErrorListener(this);

				VideoWebView webView = chromeClient.getVideoWebView();
				Intent fullscreen = FullscreenVideoActivity.createIntent(webView.getContext(),
						chromeClient);
				webView.getActivityContext().startActivity(fullscreen);
			} else {
				hideCustomView();
				Logger2.warning("Failed to show fullscreen video. Not instance of VideoView!?");
			}
		}
	}

	@Override
	public void hideCustomView() {
		Logger2.debug("VideoWebChromeClient - API <11 - onHideCustomView");

		if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
			customViewCallback.onCustomViewHidden();
		}

		fullscreenView = null;
		customViewCallback = null;
		videoView = null;
		mediaController = null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		chromeClient.destroyVideoLoadingProgressView();
		// The controller exists only after addFullscreenVideoView, so if the player is prepared
		// earlier, this step only logs a warning.
		showFullscreenMediaControls();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false leaves the error unhandled, so MediaPlayer goes on to call onCompletion,
		// which forwards it to the chrome client's listener.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When the chrome client has no listener, the completion is dropped.
		MediaPlayer.OnCompletionListener listener = chromeClient.getOnCompletionListener();
		if (listener != null) {
			listener.onCompletion(mp);
		}
	}

	@Override
	public boolean addFullscreenVideoView(FullscreenVideoActivity fullscreenVideoActivity) {
		Logger2.debug("VideoWebChromeClient - API <11 - addFullscreenVideoView");

		if (fullscreenView != null && fullscreenView.getParent() == null) {
			fullscreenVideoActivity.setVideoView(fullscreenView);
			// The controller is created with the fullscreen activity as its context and set on the
			// stored VideoView, replacing any earlier controller.
			fixFullscreenMediaControls(fullscreenVideoActivity);

			return true;
		}

		return false;
	}

	@Override
	public void removeFullscreenVideoView() {
		Logger2.debug("VideoWebChromeClient - API <11 - removeFullscreenVideoView");

		if (fullscreenView != null) {
			// Detaching lets a later addFullscreenVideoView pass its no-parent check. The chrome
			// client is told to hide the custom view even when nothing was attached.
			ViewParent videoViewParent = fullscreenView.getParent();
			if (videoViewParent != null && videoViewParent instanceof ViewGroup) {
				((ViewGroup) videoViewParent).removeView(fullscreenView);
			}
		}

		chromeClient.onHideCustomView();
	}

	@Override
	public void pauseFullscreenVideoView() {
		Logger2.debug("VideoWebChromeClient - API <11 - pauseFullscreenVideoView");

		if (videoView != null) {
			// The stored VideoView is null before a successful showCustomView and after
			// hideCustomView, and then only a warning is logged.
			videoView.pause();
		} else {
			Logger2.warning("Failed to pause fullscreen video. VideoView is null!?");
		}
	}

	@Override
	public void showFullscreenMediaControls() {
		Logger2.debug("VideoWebChromeClient - API <11 - showFullscreenMediaControls");

		if (mediaController != null) {
			mediaController.show();
		} else {
			Logger2.warning("Failed to show fullscreen media controls.");
		}
	}

	private void fixFullscreenMediaControls(FullscreenVideoActivity fullscreenVideoActivity) {
		Logger2.debug("VideoWebChromeClient - API <11 - fixFullscreenMediaControls");

		if (videoView != null) {
			mediaController = new MediaController(fullscreenVideoActivity);
			videoView.setMediaController(mediaController);
		} else {
			Logger2.warning("Failed to fix fullscreen media controls. VideoView is null!?");
		}
	}
}
