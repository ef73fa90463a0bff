/*
 * Static entry points that bind image loads to views through the shared ImageService. Each display
 * call first looks up the request already tied to the view, returns it when its URL matches and
 * cancels it otherwise, then creates a new non-cacheable request for the view. displayWithCallback
 * also lets a callback prepare the request and attaches the shared ImageView displayer, and
 * attachScrollListener pauses the service while a list scrolls.
 */
package si.garratia.inuit.android.cache;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads images from url and adds them to cache and memory cache
 */
public class ImageLoader2 {
	public static ImageService getManager(Context applicationContext) {
		return ImageService.getInstance(applicationContext);
	}

	/**
	 * Loads an image form specified url.
	 */
	public static ImageRequest displayView(View view, String url) {
		ImageService manager = getManager(view.getContext());
		ImageRequest currentRequest = manager.findRequest(view);
		if (currentRequest != null) {
			if (currentRequest.getUrl().equals(url)) {
				return currentRequest;
			} else {
				currentRequest.cancel();
			}
		}
		ImageRequest request = manager.newRequest(view, url);
		// Unlike displayWithCallback, no displayer listener is added here, so showing the result
		// is left to the caller.
		request.setCacheable(false);
		return request;
	}

	/**
	 * Loads an image form specified url.
	 */
	public static ImageRequest display(ImageView view, String url) {
		return displayWithCallback(view, url, null, null);
	}

	private static RequestTarget defaultDisplayer = new ImageViewRequestHandler();

	public static <T> ImageRequest displayWithCallback(ImageView view, String url, LoadCallback<T> callback, T callbackTag) {
		ImageService manager = ImageService.getInstance(view.getContext());
		ImageRequest currentRequest = manager.findRequest(view);
		if (currentRequest != null) {
			if (currentRequest.getUrl().equals(url)) {
				return currentRequest;
			} else {
				currentRequest.cancel();
			}
		}
		ImageRequest request = manager.newRequest(view, url);
		if (callback != null) {
			// The callback receives the request and its tag before the default displayer is added.
			callback.prepare(request, callbackTag);
		}
		request.addListener(defaultDisplayer);
		request.setCacheable(false);
		return request;
	}

	public static void cancelRequest(String url, Context context) {
		ImageService.getInstance(context).cancel(url);
	}

	public interface LoadCallback<T> {
		void prepare(ImageRequest request, T tag);
	}

	public static void attachScrollListener(AbsListView listView) {
		ImageService manager = getManager(listView.getContext());
		listView.setOnScrollListener(new ScrollListener(manager));
	}

	private static class ScrollListener implements AbsListView.OnScrollListener {
		/**
		 * Held weakly so the listener does not keep the service reachable; once it is collected,
		 * scroll events are ignored.
		 */
		private WeakReference<ImageService> cacheRef;

		public ScrollListener(ImageService manager) {
			this.cacheRef = new WeakReference<ImageService>(manager);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			ImageService imageService = cacheRef.get();
			if (imageService != null) {
				// Any non-idle state, touch scrolling or a fling, pauses loading; returning to
				// idle resumes it.
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					imageService.pause();
				} else {
					imageService.resume();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}
}
