/*
 * Wraps the download of one URL for a FileService and passes its events on to FileRequestListener
 * objects. The request is its own base callback, so onStart, onSuccess, onError and onCancel each
 * notify every listener. Most of them also store a progress value in the PROGRESS_KEY header.
 * isReady hands the request to the service once, and deliver empties the listener list afterwards.
 */
package si.garratia.inuit.android.cache;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import si.garratia.inuit.android.util.HeaderedValue;

public class FileRequest extends BaseRequest2<FileService, File> implements BaseRequest2.Callback<File>, ProgressListener {

	private static final String TAG = "FileRequest";

	/**
	 * The header identifying any UUID associated with this request.
	 */
	public final static String UUID_KEY = "UUID";

	/**
	 * The header identifying a network progress.
	 */
	public final static String PROGRESS_KEY = "FileProgress";

	/**
	 * Set to "true" by FileRequestHandler when a partial file cannot be resumed; FileService then
	 * puts the request back in the queue.
	 */
	static final String REDOWNLOAD_KEY = "InuitFRequestRedownload";

	/**
	 * Set by FileService on the first re-queue, so the next pass delivers normally even though the
	 * redownload flag is still set.
	 */
	static final String REDOWNLOAD_IN_PROGRESS_KEY = "InuitFRequestRedownloadInProgress";

	/**
	 * Listener that is updated with request change.
	 */
	private List<FileRequestListener> listeners;

	@Override
	public BaseRequest2 setPriority(int priority) {
		return applyPriority(priority);
	}

	/**
	 * Creates a new encapsulating instance.
	 * 
	 * @param service
	 *            the service
	 * @param owner
	 *            the owner
	 * @param url
	 *            the url
	 */
	public FileRequest(FileService service, Object owner, String url) {
		super(service, owner, url);
		listeners = new ArrayList<FileRequestListener>();
		// Base callbacks arrive at this object's onStart, onSuccess, onError and onCancel, which
		// forward them to the listeners.
		setCallback(this);
	}

	@Override
	public synchronized boolean isReady() {
		boolean ready = true;

		if (!isActive() || isCanceled()) {
			Log.w(TAG, "Trying to load a file on a invalid or canceled request");
			ready = false;
		} else {
			// finished records that the request was handed to the service; process throws if the
			// request is already queued or processing, so this guard lets isReady be called again
			// safely.
			if (!finished) {
				service.process(this);
				finished = true;
			}
		}

		return ready;
	}

	public synchronized FileRequest addListener(FileRequestListener listener) {
		// Duplicates are ignored, so each listener gets one call per event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		return this;
	}

	public FileRequest applyPriority(int priority) {
		super.setPriority(priority);
		return this;
	}

	@Override
	public void cancel() {
		notifyProgress(0.0f);
		super.cancel();
	}

	@Override
	protected void execute() {
		// Notifies service about cancelled request.
		service.cancel(this);
	}

	@Override
	public String toString() {
		return "[url: " + url + ", id:" + System.identityHashCode(this) + "]";
	}

	@Override
	public synchronized void onProgress(float progress) {
		notifyProgress(progress);

		// notify listeners
		for (FileRequestListener listener : listeners) {
			listener.onProgressChanged(this);
		}
	}

	private synchronized void notifyProgress(float progress) {
		setHeader(PROGRESS_KEY, String.valueOf(progress));
	}

	public synchronized boolean isEnqueued() {
		return finished;
	}

	public synchronized boolean isCanceled() {
		return cancelled;
	}

	@Override
	public synchronized boolean isActive() {
		// Active only while the owner reference still returns an object; RequestService skips
		// delivery for inactive requests.
		return owner.get() != null;
	}

	/**
	 * Listeners are cleared after the base delivery returns, so none receives further events from
	 * this request.
	 */
	@Override
	protected synchronized void deliver(HeaderedValue<File> result, Throwable e) {
		// Notify value loaded
		super.deliver(result, e);
		// Delete any listeners
		listeners.clear();
	}

	@Override
	public synchronized void onSuccess(HeaderedValue<File> headeredValue) {
		notifyProgress(100.0f);
		// notify listeners
		for (FileRequestListener listener : listeners) {
			listener.onComplete(this, headeredValue);
		}
	}

	@Override
	public synchronized void onError(Throwable e) {
		notifyProgress(0.0f);
		// Notify listeners
		for (FileRequestListener listener : listeners) {
			listener.onError(this, e);
		}
	}

	@Override
	public synchronized void onStart() {
		notifyProgress(0.0f);
		// Notify listeners
		for (FileRequestListener listener : listeners) {
			listener.onStart(this);
		}
	}

	@Override
	public synchronized void onCancel() {
		// Notify listeners
		for (FileRequestListener listener : listeners) {
			// The cancel callback reaches listeners as onRedownload, not as an error.
			listener.onRedownload(this);
		}
	}
}
