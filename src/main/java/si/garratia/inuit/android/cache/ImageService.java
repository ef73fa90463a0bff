package si.garratia.inuit.android.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import si.garratia.inuit.android.util.HeaderedValue;

/**
 * Loads images for requests, serving them from the memory cache when available.
 */
public class ImageService extends RequestService<ImageRequest, Bitmap> {

    /**
     * Header indication that the image loading is done as a form of cache warmup.
     */
    final static String PREFETCH_ONLY_HEADER = "Inuit-Prefetch-Only";

    private static final String TAG = "ImageService";

    /**
     * Marks a request that has already been retried once after an OutOfMemoryError; its value is
     * the string "true".
     */
    private static final String RETRIED_HEADER = "Inuit-ImgReq-Retried";

    @Override
    protected RequestResult<ImageRequest, Bitmap> buildError(ImageRequest request, Throwable error) {
        // Returns null when a retry was scheduled instead of an error.
        return handleFailure(request, error);
    }

    private ServiceManager manager;

    @Override
    protected ImageRequest createRequest(Object owner, String url) {
        return createImageRequest(owner, url);
    }

    @Override
    public void process(ImageRequest request) {
        submitRequest(request);
    }

    @Override
    public void resume() {
        super.resume();
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    protected ImageRequest nextRequest() {
        return pollQueuedRequest();
    }

    /**
     * Takes the request handler and the memory cache from the manager.
     */
    public ImageService(Context context, ServiceManager manager) {
        super(manager.getRequestHandler());
        this.memoryCache = ServiceManager.getInstance(context).getMemoryCache();
        this.manager = manager;
    }

    /**
     * One service per context: it is created on first use and registered with the shared manager.
     */
    public static synchronized ImageService getInstance(Context context) {
        ServiceManager manager = ServiceManager.getInstance(context);
        ImageService instance = manager.getService(context);

        if (instance == null) {
            instance = new ImageService(context, manager);
            manager.register(context, instance);
        }

        return instance;
    }

    @Override
    protected int getThreadCount() {
        return 4;
    }

    protected ImageRequest createImageRequest(Object owner, String url) {
        return new ImageRequest(this, owner, url);
    }

    /**
     * Cancels all requests currently waiting in the queue.
     */
    @Override
    protected void cancelQueued() {
        // Each request leaves the queue before cancel, so anything that cancel triggers no longer
        // finds it queued.
        Iterator<ImageRequest> iterator = queuedRequests.iterator();
        while (iterator.hasNext()) {
            ImageRequest request = iterator.next();
            iterator.remove();
            request.cancel();
        }
    }

    /**
     * Only one prefetch key can be active at one time. Whenever we start listening for it, we disable those who have
     * been enabled before.
     */
    public synchronized void cancel(String url) {
        for (ImageRequest request : new ArrayList<ImageRequest>(pendingRequests)) {
            if (url.equals(request.getUrl())) {
                request.cancel();
            }
        }
    }

    public synchronized void setActiveKey(String key) {
        // Putting into an existing key does not change the map's structure, so disabling keys
        // while iterating keySet is allowed.
        for (String k : prefetchFlags.keySet()) {
            if (!k.equals(key)) {
                disableKey(k);
            }
        }

        enableKey(key);
    }

    /**
     * Disables the given prefetch key.
     */
    public synchronized void disableKey(String key) {
        prefetchFlags.put(key, Boolean.FALSE);
    }

    /**
     * Enables the given prefetch key and triggers dispatching.
     */
    public synchronized void enableKey(String key) {
        // Posting the dispatch lets queued requests that were waiting on this key be picked up.
        prefetchFlags.put(key, Boolean.TRUE);
        handler.post(dispatchTask);
    }

    private Cache<String, HeaderedValue<Bitmap>> memoryCache;

    private Map<String, Boolean> prefetchFlags = new HashMap<String, Boolean>();

    /**
     * Called by the ServiceManager when the memory is low. Updates the pending requests on the main thread and waits
     * until that is done.
     */
    public void notifyLowMemory() {
        // On the main thread the update runs directly; posting to the main looper and then
        // blocking would never let the task run.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            updatePendingRequests();
        } else {
            final Object lock = new Object();
            // An array element lets the anonymous Runnable change the flag.
            final boolean[] running = { true };

            synchronized (lock) {
                // If the post fails, running becomes false and the wait loop is skipped.
                running[0] = handler.postAtFrontOfQueue(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            updatePendingRequests();
                        } finally {
                            synchronized (lock) {
                                running[0] = false;
                                lock.notify();
                            }
                        }
                    }
                });
            }

            synchronized (lock) {
                while (running[0]) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt does not end the wait; the loop keeps waiting until the
                        // task has run.
                        Log.w(TAG, "Interrupted while notifying low memory", e);
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread in both branches of notifyLowMemory.
     */
    private void updatePendingRequests() {
        // drop inactive pending requests and update the active ones
        Iterator<ImageRequest> iterator = pendingRequests.iterator();
        while (iterator.hasNext()) {
            ImageRequest request = iterator.next();
            if (!request.isActive()) {
                // remove from active requests
                iterator.remove();
            } else {
                request.updateListeners();
            }
        }
    }

    /**
     * Delivers the image from the memory cache if it is available. Otherwise the request is processed normally.
     */
    public synchronized void submitRequest(ImageRequest request) {
        // A memory-cache hit is delivered at once on the calling thread and never reaches the
        // queue; the lookup uses the url only.
        HeaderedValue<Bitmap> image = memoryCache.get(request.getUrl());
        if (image != null) {
            request.deliver(image, null);
        } else {
            super.process(request);
        }
    }

    /**
     * Removes and returns the first queued request which has no prefetch key or whose prefetch key is enabled.
     */
    protected synchronized ImageRequest pollQueuedRequest() {
        Iterator<ImageRequest> iterator = queuedRequests.iterator();
        while (iterator.hasNext()) {
            ImageRequest request = iterator.next();

            // A null key means the request is not gated by a prefetch key. Requests whose key is
            // disabled or unknown stay queued, and later requests may overtake them.
            String key = request.getPrefetchKey();
            if (key == null || Boolean.TRUE.equals(prefetchFlags.get(key))) {
                iterator.remove();
                return request;
            }
        }

        return null;
    }

    /**
     * Trims the memory and retries the request once. Returns an error result if the request had already been retried.
     */
    protected RequestResult<ImageRequest, Bitmap> handleFailure(ImageRequest request, Throwable error) {
        // Returns null when the request was requeued, and an error result only on the second
        // failure.
        RequestResult<ImageRequest, Bitmap> result = null;

        try {
            manager.trimMemory();

            String retried = request.getHeader(RETRIED_HEADER);
            // A missing header parses as false, so the first failure always retries.
            boolean decodedRetried = Boolean.valueOf(retried);
            if (!decodedRetried) {
                Log.w(TAG, "Retrying image download because of OOM");

                request.setHeader(RETRIED_HEADER, String.valueOf(true));

                synchronized (this) {
                    // The request goes to the front of the queue, so the retry is dispatched
                    // before other waiting requests.
                    queuedRequests.add(0, request); // re-add request
                    handler.post(dispatchTask);
                }
            } else {
                Log.w(TAG, "OOM " + request + " even after clearing up references", error);
                result = RequestResult.error(request, error);
            }
        } finally {
            // resume() runs even if trimming throws.
            resume();
        }

        return result;
    }
}
