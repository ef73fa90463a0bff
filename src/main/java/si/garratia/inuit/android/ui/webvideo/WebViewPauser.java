/*
 * Pauses a video web view through pause, which is skipped in fullscreen video mode; exceptions are
 * ignored.
 */
package si.garratia.inuit.android.ui.webvideo;

import si.garratia.inuit.android.log.Logger2;

public class WebViewPauser implements WebViewConsumer {

	@Override
	public void accept(VideoWebView videoWebView) {
		Logger2.debug("Pausing video web view " + videoWebView.hashCode());
		try {
			videoWebView.pause();
		} catch (Exception e) {}
	}

}
