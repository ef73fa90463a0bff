/*
 * Tears down a video web view: it skips a view already destroyed, then clears focus, stops
 * loading, detaches the view from its parent group and destroys it.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.view.ViewGroup;
import android.view.ViewParent;

import si.garratia.inuit.android.log.Logger2;

public class WebViewDestroyer implements WebViewConsumer {

	@Override
	public void accept(VideoWebView videoWebView) {
		Logger2.debug("Destroying video web view " + videoWebView.hashCode());
		if (videoWebView.isDestroyed()) {
			Logger2.debug("Video webView already destroyed");
			return;
		}

		videoWebView.clearFocus();
		videoWebView.stopLoading();

		// The view is removed from its parent before destroy, so the layout no longer holds it.
		ViewParent parent = videoWebView.getParent();
		if (parent != null && parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(videoWebView);
		}

		videoWebView.destroy();
	}

}
