/*
 * Gives a video web view focus, then resumes it; resume acts only if the view was paused.
 */
package si.garratia.inuit.android.ui.webvideo;

import si.garratia.inuit.android.log.Logger2;

public class WebViewResumer implements WebViewConsumer {

	@Override
	public void accept(VideoWebView videoWebView) {
		Logger2.debug("Resuming video web view " + videoWebView.hashCode());
		videoWebView.requestFocus();
		videoWebView.resume();
	}

}
