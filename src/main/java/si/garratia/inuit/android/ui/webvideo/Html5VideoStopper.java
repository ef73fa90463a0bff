/*
 * Stops HTML5 video that the legacy platform player is playing for a given web view, by reaching
 * into hidden android.webkit classes through reflection. The constructor resolves the proxy class,
 * its web view field and the getWebView method once. accept then reads the player's static current
 * proxy and checks with isProxyFor that it belongs to the given view. If it does, accept pauses,
 * resets and releases the player and clears the static proxy. Reflection failures are swallowed,
 * so on platforms without these classes nothing happens.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * If HTML5 video is being played, stops it.
 */
public class Html5VideoStopper implements WebViewConsumer {
	private Class<?> html5VideoViewProxyClass;
	private Field webViewField;
	private Method getWebViewMethod;

	public Html5VideoStopper() {
		// If a lookup fails, the later fields stay null; isProxyFor then fails inside its try and
		// returns false, so accept returns early.
		try {
			html5VideoViewProxyClass = Class.forName("android.webkit.HTML5VideoViewProxy");
			webViewField = html5VideoViewProxyClass.getDeclaredField("mWebView");
			webViewField.setAccessible(true);

			Class<?> webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
			getWebViewMethod = webViewClassicClass.getDeclaredMethod("getWebView");
		} catch (Exception ignored) {}
	}

	@Override
	public void accept(VideoWebView videoWebView) {
		try {
			Class<?> html5VideoViewClass = Class.forName("android.webkit.HTML5VideoView");
			Class<?> videoPlayerClass = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer");

			Field currentProxyField = videoPlayerClass.getDeclaredField("mCurrentProxy");
			currentProxyField.setAccessible(true);

			// The field is static, so it is read with a null receiver; only the single proxy held
			// there is examined.
			Object currentProxy = currentProxyField.get(null);
			if (currentProxy == null || !isProxyFor(currentProxy, videoWebView)) {
				return;
			}

			Field html5VideoViewField = videoPlayerClass.getDeclaredField("mHTML5VideoView");
			html5VideoViewField.setAccessible(true);

			Object html5VideoView = html5VideoViewField.get(null);
			if (html5VideoView != null) {
				// Each step has its own try, so a method missing on this platform is skipped and
				// the next step still runs. Any other exception falls to the outer catch and skips
				// the remaining steps, including clearing the proxy.
				try {
					Method pauseAndDispatch = html5VideoViewClass.getDeclaredMethod("pauseAndDispatch",
							html5VideoViewProxyClass);
					pauseAndDispatch.invoke(html5VideoView, currentProxy);
				} catch (NoSuchMethodException ignored) {}

				try {
					Method reset = html5VideoViewClass.getDeclaredMethod("reset");
					reset.invoke(html5VideoView);
				} catch (NoSuchMethodException ignored) {}

				try {
					Method release = html5VideoViewClass.getDeclaredMethod("release");
					release.invoke(html5VideoView);
				} catch (NoSuchMethodException ignored) {}
			}

			currentProxyField.set(null, null);
		} catch (Exception ignored) {}
	}

	private boolean isProxyFor(Object proxy, WebView webView) {
		try {
			Object proxyWebView = webViewField.get(proxy);
			if (proxyWebView != null) {
				// A WebViewClassic is unwrapped to its WebView through getWebView before the hash
				// codes are compared, so both sides are the same kind of object.
				if (proxyWebView.getClass().getName().equals("android.webkit.WebViewClassic")) {
					proxyWebView = getWebViewMethod.invoke(proxyWebView);
				}
				return proxyWebView.hashCode() == webView.hashCode();
			}
		} catch (Exception ignored) {}

		return false;
	}

}
