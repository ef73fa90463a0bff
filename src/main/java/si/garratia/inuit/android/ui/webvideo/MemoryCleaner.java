/*
 * Releases the static config callback that the legacy WebView core keeps, following the field
 * chain from WebView through mWebViewCore and mBrowserFrame to the static sConfigCallback. When
 * the callback is set, its handler list is emptied, its window manager field nulled and the static
 * field cleared; if any field is missing, the step is silently skipped.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import si.garratia.inuit.android.log.Logger2;

/**
 * Clean memory.
 */
public class MemoryCleaner implements WebViewConsumer {

	@Override
	public void accept(VideoWebView videoWebView) {
		Logger2.debug("Cleaning memory");

		clearConfigCallback();
	}

	private void clearConfigCallback() {
		// WebView.mWebViewCore.mBrowserFrame.sConfigCallback

		try {
			Field mWebViewCore = WebView.class.getDeclaredField("mWebViewCore");
			// The first two fields are used only for their declared types, so they are never made
			// accessible.
			Field mBrowserFrame = mWebViewCore.getType().getDeclaredField("mBrowserFrame");
			Field configCallback = mBrowserFrame.getType().getDeclaredField("sConfigCallback");
			configCallback.setAccessible(true);
			Object object = configCallback.get(null);
			if (object != null) {
				Field mHandlers = configCallback.getType().getDeclaredField("mHandlers");
				mHandlers.setAccessible(true);
				Object handlers = mHandlers.get(object);
				if (handlers != null) {
					((ArrayList<?>) handlers).clear();
				}

				Field mWindowManager = configCallback.getType().getDeclaredField("mWindowManager");
				mWindowManager.setAccessible(true);
				mWindowManager.set(object, null);

				configCallback.set(null, null);
			}
		} catch (Exception ignored) {}
	}

}
