/*
 * Pauses a video web view through pauseNow, even in fullscreen video mode, and ignores any
 * exception.
 */
package si.garratia.inuit.android.ui.webvideo;

import si.garratia.inuit.android.log.Logger2;

public class WebViewHardPauser implements WebViewConsumer {

	@Override
	public void accept(VideoWebView videoWebView) {
		Logger2.debug("Pausing video web view " + videoWebView.hashCode());
		try {
			videoWebView.pauseNow();
		} catch (Exception e) {}
	}

}
