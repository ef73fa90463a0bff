package si.garratia.inuit.android.cache;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import si.garratia.inuit.android.util.HeaderedValue;

/**
 * Basic functionality for all image requests.
 * 
 * @param <TService>
 *            The type of ImageService.
 * @param <TResult>
 *            The expected result of this request.
 */
abstract class BaseRequest2<TService, TResult> {
    private static final String TAG = "BaseRequest";
    /**
     * The url being loaded by this request.
     */
    protected final String url;
    
    /**
     * Weak reference to the owner (usually a view) provided by the user.
     */
    protected final WeakReference<Object> owner;

    /**
     * The image service responsible for this request.
     */
    protected final TService service;

    /**
     * The priority of this request.
     */
    protected int priority;

    /**
     * If the request has been cancelled.
     */
    protected boolean cancelled;

    /**
     * Finished flag, cleared when a result is delivered.
     */
    protected boolean finished;

    /**
     * Callback which is informed of the start, completion or cancellation of this request.
     */
    private Callback<TResult> callback;
    
    /**
     * Defaults to true if not set explicitly. When set, the connection of a cancelled request is disconnected.
     */
    private boolean cacheable = true;

    /**
     * Headers attached to this request.
     */
    protected Map<String, String> headers = new HashMap<String, String>();

    /**
     * The owner is held weakly so the request does not keep a view alive; once it is collected,
     * isActive returns false.
     */
    public BaseRequest2(TService service, Object owner, String url) {
        this.url = url;
        this.owner = new WeakReference<Object>(owner);
        this.service = service;
    }

    /**
     * Registers a callback that is informed of the start, completion or cancellation of this request.
     */
    protected synchronized void setCallback(Callback<TResult> callback) {
        this.callback = callback;
    }

    /**
     * Return a header value associated with this request and the given key.
     */
    public synchronized String getHeader(String name) {
        // headers is a plain HashMap and is only touched under this request's monitor.
        return headers.get(name);
    }

    /**
     * Attach an additional header to this request.
     */
    public synchronized void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Sets the cacheable flag. Will default to true if not set explicitly.
     */
    public synchronized void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    /**
     * Returns the cacheable flag.
     */
    public synchronized boolean getCacheable() {
        return this.cacheable;
    }

    /**
     * Opens a connection to the url of this request.
     * 
     * @return A connection to the url.
     * @throws IOException
     */
    public URLConnection openConnection() throws IOException {
        String localUrl = null;
        // The url is read under the lock, but the connection is opened outside it, so a slow open
        // does not block this request's synchronized methods.
        synchronized (this) {
            localUrl = url;
        }
        return new URL(localUrl).openConnection();
    }

    /**
     * Returns the URL used by this request to fetch the image from.
     * 
     * @return String representation of the url.
     */
    public synchronized String getUrl() {
        return url;
    }

    /**
     * Returns the user given reference to the view for which this request was made. This is a weak reference.
     * 
     * @return An object or null
     */
    public synchronized Object getOwner() {
        return owner.get();
    }

    /**
     * Returns the current priority of this request.
     */
    public int getPriority() {
        synchronized (this) {
            return priority;
        }
    }

    /**
     * Sets the priority of this request.
     */
    public BaseRequest2<TService, TResult> setPriority(int priority) {
        synchronized (this) {
            this.priority = priority;
        }
        return this;
    }

    /**
     * Returns true if this request has not been cancelled and its owner is still referenced.
     */
    public synchronized boolean isActive() {
        // A request also becomes inactive when its owner has been garbage collected, even if it
        // was never cancelled.
        return null != owner.get() && !cancelled;
    }

    /**
     * Cancels this request. {@link #execute()} is only called on the first cancel.
     */
    public void cancel() {
        boolean notify;
        // Checking and setting the flag together under the lock means that racing calls run
        // execute() at most once.
        synchronized (this) {
            notify = !cancelled;
            cancelled = true;
        }

        // execute() is called outside the monitor.
        if (notify) {
            execute();
        }
    }

    /**
     * Notifies the callback that this request has started.
     */
    protected synchronized void notifyStart() {
        if (null != callback) {
            callback.onStart();
        }
    }

    /**
     * Passes the given result or error to the callback, or notifies it of the cancellation if this request has been
     * cancelled.
     * 
     * @param result
     *            The loaded result.
     * @param error
     *            The error that occurred, or null.
     */
    protected synchronized void deliver(HeaderedValue<TResult> result, Throwable error) {
        // This flag is cleared before any callback runs, so a callback already sees it false.
        finished = false;

        // Cancellation wins over a loaded result or an error: a cancelled request only ever gets
        // onCancel, and the callback runs while this request's monitor is held.
        if (cancelled) {
            if (null != callback) {
                callback.onCancel();
            }
        } else {
            if (null != callback) {
                // A null error counts as success; the result passed to onSuccess is not checked
                // for null.
                if (error == null) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(error);
                }
            }
        }
    }

    /**
     * Returns whether this request is ready to be processed.
     */
    public abstract boolean isReady();

    /**
     * Called when this request gets cancelled.
     */
    protected abstract void execute();

    /**
     * Receives the outcome of a request.
     */
    interface Callback<TResult> {
        /**
         * Each outcome goes through deliver(), which calls exactly one of onCancel, onError or
         * onSuccess.
         */
        void onStart();

        void onCancel();

        void onError(Throwable error);

        void onSuccess(HeaderedValue<TResult> result);
    }
}
