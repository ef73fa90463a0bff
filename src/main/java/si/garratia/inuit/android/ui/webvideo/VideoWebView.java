/*
 * WebView subclass that ties a page with HTML5 video to its hosting activity. It builds a
 * lifecycle controller through ControllerFactory and forwards the activity's resume, pause and
 * destroy calls to it. It accepts only a VideoWebViewClient and a FullscreenChromeClient, and it
 * answers selected system service lookups for the activity. pause is skipped while the chrome
 * client is in fullscreen video mode, but pauseNow is not. The paused flag makes resume act only
 * after a pause, and destroyed lets callers skip a second destroy.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import si.garratia.inuit.android.log.Logger2;

public class VideoWebView extends WebView {
	private VideoController lifecycleHandler;
	private FullscreenChromeClient chromeClient;
	/**
	 * Held weakly so this view does not keep the fullscreen activity reachable. Starting with an
	 * empty reference makes get return null before any fullscreen activity is set.
	 */
	private WeakReference<Context> fullscreenContext = new WeakReference<Context>(null);
	private boolean paused = false;
	private boolean destroyed = false;
	private Activity activity;

	public VideoWebView(Activity activity) {
		// From API 19 the activity itself is the view's context; below that, ControllerFactory
		// wraps the application context.
		super(Build.VERSION.SDK_INT >= 19 ? activity : ControllerFactory
				.createContextWrapper(activity.getApplicationContext()));
		// This must be set before initialize, because initialize calls getAppContext, which
		// dereferences activity.
		this.activity = activity;
		initialize(activity);
	}

	protected VideoWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		throw new IllegalStateException("dont use this constructor");
	}

	protected VideoWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		throw new IllegalStateException("dont use this constructor");
	}

	private void initialize(Activity activity) {
		Context context = getContext();
		// A wrapper context is given this view, so the wrapper holds a reference back to it.
		if (context instanceof ActivityContextWrapper) {
			((ActivityContextWrapper) context).setWebView(this);
		}

		lifecycleHandler = ControllerFactory.createWebViewController(getAppContext(), this);

		// Password saving is switched off only on API 18 and below.
		if (Build.VERSION.SDK_INT <= 18) {
			getSettings().setSavePassword(false);
		}
	}

	/**
	 * Set (new) activity context.
	 * 
	 * @param activityContext
	 *            activity context
	 */
	public void setActivityContext(Activity activityContext) {
		activity = activityContext;
	}

	public Context getActivityContext() {
		return activity;
	}

	public Context getOriginalContext() {
		return activity;
	}

	/**
	 * Get application context of the activity.
	 */
	public Context getAppContext() {
		return activity.getApplicationContext();
	}

	/**
	 * Set context used for fullscreen video.
	 * 
	 * @param fullscreenContext
	 *            context
	 */
	public void setFullscreenActivityContext(Context fullscreenContext) {
		this.fullscreenContext = new WeakReference<Context>(fullscreenContext);
	}

	/**
	 * Should be called on activity resume.
	 */
	public void onActivityResume() {
		lifecycleHandler.resume();
	}

	/**
	 * Should be called on activity pause.
	 */
	public void onActivityPause() {
		// These overloads read the stored activity, which destroy sets to null, so they must not
		// be called after destroy.
		onActivityPause(false, activity.isFinishing(), activity.getChangingConfigurations());
	}

	/**
	 * Should be called on activity pause.
	 */
	public void onActivityPause(boolean isRetaining) {
		onActivityPause(isRetaining, activity.isFinishing(), activity.getChangingConfigurations());
	}

	/**
	 * Should be called on activity pause.
	 */
	public void onActivityPause(boolean isFinishing, int changingConfiguration) {
		onActivityPause(false, isFinishing, changingConfiguration);
	}

	/**
	 * Called in {@link Activity#onPause()}.
	 */
	public void onActivityPause(boolean isRetaining, boolean isFinishing, int changingConfiguration) {
		lifecycleHandler.pause(isRetaining, isFinishing, changingConfiguration);
	}

	/**
	 * Should be called on activity destroy.
	 */
	public void onActivityDestroy() {
		lifecycleHandler.release();
	}

	/**
	 * Should be called in {@link Activity#getSystemService(String)}.
	 * 
	 * @param name
	 *            service name
	 * @return system service
	 */
	public Object onActivityGetSystemService(String name) {
		// The audio service comes from the application context. The window service comes from the
		// fullscreen activity only in fullscreen video mode and while that activity is still
		// reachable. Every other case returns null.
		if (name.equals(Context.AUDIO_SERVICE) && activity != null) {
			return activity.getApplicationContext().getSystemService(name);
		}

		if (chromeClient != null && chromeClient.isInFullscreenVideoMode()) {
			Context context = fullscreenContext.get();
			if (context != null && name.equals(Context.WINDOW_SERVICE)) {
				return context.getSystemService(name);
			}
		}

		return null;
	}

	@Override
	public void setWebViewClient(WebViewClient client) {
		// Any other client type throws IllegalStateException. Subclasses receive the accepted
		// client through onSetWebViewClientEx.
		if (!(client instanceof VideoWebViewClient)) {
			throw new IllegalStateException("client is not instance of VideoWebViewClient");
		}
		super.setWebViewClient(client);
		onSetWebViewClientEx(client);
	}

	protected void onSetWebViewClientEx(WebViewClient client) {}

	@Override
	public void setWebChromeClient(WebChromeClient client) {
		if (!(client instanceof FullscreenChromeClient)) {
			throw new IllegalStateException("client is not instance of VideoWebChromeClient");
		}
		// Kept so that pause, destroy and onActivityGetSystemService can query fullscreen mode.
		chromeClient = (FullscreenChromeClient) client;
		super.setWebChromeClient(client);
	}

	@SuppressLint("NewApi")
	public void resume() {
		if (paused) {
			// Below API 11, onResume is reached through reflection and any failure there is
			// ignored; paused is reset either way.
			if (Build.VERSION.SDK_INT >= 11) {
				onResume();
			} else {
				try {
					Method onResume = WebView.class.getMethod("onResume");
					onResume.invoke(this);
				} catch (Exception ignored) {}
			}
			paused = false;
		}
	}

	/**
	 * Pauses {@link WebView}.
	 * <p>
	 * If the chrome client is in fullscreen video mode, no pause is executed.
	 */
	public void pause() {
		if (chromeClient == null || !chromeClient.isInFullscreenVideoMode()) {
			pauseNow();
		} else {
			Logger2.debug("Pausing video web view " + hashCode() + " - CANCELED!!!");
		}
	}

	@SuppressLint("NewApi")
	public void pauseNow() {
		if (Build.VERSION.SDK_INT >= 11) {
			onPause();
		} else {
			try {
				Method onPause = WebView.class.getMethod("onPause");
				onPause.invoke(this);
			} catch (Exception ignored) {}
		}

		paused = true;
	}

	@Override
	public void destroy() {
		if (chromeClient != null) {
			// The chrome client is destroyed and dropped before the WebView itself, so a later
			// pause no longer sees a fullscreen client and pauses at once.
			chromeClient.destroy();
			chromeClient = null;
		}
		super.destroy();
		destroyed = true;
		activity = null;
	}

	/**
	 * true if the web view has been paused, false otherwise.
	 * 
	 * @return true if paused
	 */
	public boolean isPaused() {
		return paused;
	}

	public boolean isDestroyed() {
		return destroyed;
	}
}
