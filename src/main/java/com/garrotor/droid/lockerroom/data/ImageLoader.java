/*
 * Loads images from URLs on background threads and delivers them on the UI thread to ImageViews,
 * lazy drawables or listeners. Decoded drawables are kept in a byte-bounded in-memory LRU cache,
 * and downloaded files in an ImageFileCache. A request first checks the memory cache; on a miss it
 * is queued in pendingRequests. Up to four ImageDownloader threads take queued requests, try the
 * file cache, then fetch over HTTP, and place finished requests in notifyQueue.
 * NotifiyListenerRunnable, posted through the Handler, runs each finished request to cache its
 * result and notify its listeners. The pendingRequests monitor guards the queues, the thread count
 * and the view-handler map, and a ThreadLatch lets scrolling pause downloads.
 */
package com.garrotor.droid.lockerroom.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;

import com.garrotor.droid.lockerroom.common.Logger;

public class ImageLoader
{

    /**
     * Passing this as defaultResource means no placeholder is set when the URL is empty or the
     * image has to be fetched.
     */
    public static final int NO_DEFAULT_DRAWABLE = 0;

    /**
     * The constructor picks one of these memory-cache budgets from the heap size: 24MB or less
     * gets 3MB, 48MB or less gets 6MB, anything larger gets 10MB.
     */
    private static final long SMALL_HEAP_CACHE_BYTES = 3 * 1024 * 1024;
    private static final long MEDIUM_HEAP_CACHE_BYTES = 6 * 1024 * 1024;
    private static final long LARGE_HEAP_CACHE_BYTES = 10 * 1024 * 1024;

    /**
     * Drawables whose estimated size reaches imageSizeLimit are delivered but not kept in memory;
     * heaps of 48MB or less use this 524288-byte limit.
     */
    private static final long SMALL_IMAGE_LIMIT_BYTES = 512 * 1024; // 512KB
    /**
     * Limit for heaps above 48MB; a 500x600 bitmap estimates 500*600*4 = 1,200,000 bytes and is
     * cached, while a 1000x600 one estimates 2,400,000 and is not.
     */
    private static final long LARGE_IMAGE_LIMIT_BYTES = 2376000L;

    /**
     * requestImage starts a new ImageDownloader only while activeDownloads is below this.
     */
    private static final int MAX_CONCURRENT_DOWNLOADS = 4;

    /**
     * Set by getInstance on its first call and returned by every later call.
     */
    protected static ImageLoader sharedInstance;

    /** The max VM heap size in megabytes, used to pick the cache limits */
    private static long heapSizeMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
    /**
     * Computed once at class load and read by ImageRequest.run to decide whether a result goes
     * into bitmapCache.
     */
    private static long imageSizeLimit = heapSizeMb <= 48 ? SMALL_IMAGE_LIMIT_BYTES : LARGE_IMAGE_LIMIT_BYTES;

    /**
     * Gives the cost used both for the LRU budget and for the per-image limit: a BitmapDrawable
     * with a bitmap counts width*height*4 (a 100x50 bitmap is 20,000), anything else a flat 1024.
     */
    private static LruCache.SizeEstimator<Drawable> sizeEstimator = new LruCache.SizeEstimator<Drawable>()
    {
        @Override
        public int sizeOf(Drawable obj)
        {
            if (obj instanceof BitmapDrawable) {
                Bitmap bm = ((BitmapDrawable) obj).getBitmap();
                if (bm != null) {
                    return (bm.getHeight() * bm.getWidth()) * 4;
                }
            }
            return 1024;
        }
    };

    /**
     * Second-level cache: download consults its get first and treats null as a miss, and
     * downloadImage hands the response stream to its put, whose returned Drawable becomes the
     * result.
     */
    private ImageFileCache fileCache;

    /**
     * Keyed by getCacheKey, so one URL requested at different target sizes occupies separate
     * entries.
     */
    private LruCache<String, Drawable> bitmapCache;

    /**
     * Download threads wait on this before taking each request; suspend and resume close and open
     * it.
     */
    private ThreadLatch downloadGate;
    /** The number of threads downloading currently, at most MAX_CONCURRENT_DOWNLOADS */
    private int activeDownloads;
    /** Queued image requests */
    private final List<ImageRequest> pendingRequests;

    /**
     * Requests taken off pendingRequests and being downloaded, guarded by the pendingRequests
     * lock; its size after a removal decides whether notification is posted at once or delayed.
     */
    private List<ImageRequest> inProgressRequests;

    /** The handler used for running code on the UI thread */
    private Handler uiHandler;

    /**
     * Maps each ImageView to the handler of its current request; keys are weak so collected views
     * drop out, and every access holds the pendingRequests lock.
     */
    private WeakHashMap<ImageView, ImageViewHandler> viewHandlers;

    /**
     * Finished requests awaiting the UI thread: download threads add to it and notifier drains it,
     * both under this queue's own lock.
     */
    private final Queue<ImageRequest> notifyQueue;
    /**
     * One shared runnable may be posted several times; runs that find notifyQueue empty do
     * nothing.
     */
    private Runnable notifier;

    /**
     * retryCount only reaches ImageFileCache. The no-argument Handler binds to the calling
     * thread's Looper, so construction must happen on a thread that has one, and results are
     * delivered there.
     */
    public ImageLoader(FileCache fc, Context ctx, int retryCount)
    {

        bitmapCache = new LruCache<String, Drawable>(
                heapSizeMb <= 24 ? SMALL_HEAP_CACHE_BYTES : (
                    heapSizeMb <= 48 ? MEDIUM_HEAP_CACHE_BYTES : LARGE_HEAP_CACHE_BYTES),
                sizeEstimator);

        downloadGate = new ThreadLatch();
        activeDownloads = 0;
        pendingRequests = new LinkedList<ImageRequest>();
        inProgressRequests = new LinkedList<ImageRequest>();

        viewHandlers = new WeakHashMap<ImageView, ImageLoader.ImageViewHandler>();

        notifyQueue = new LinkedList<ImageRequest>();
        notifier = new NotifiyListenerRunnable();

        fileCache = new ImageFileCache(fc, ctx.getResources(), retryCount);
        uiHandler = new Handler();
        Logger.logDebug("ImageLoader - Detected VM Heap Size: " + heapSizeMb + "MB");
    }

    /**
     * Uses a retry count of 0.
     */
    public ImageLoader(FileCache fc, Context ctx){
        this(fc, ctx, 0);
    }

    /**
     * On first call builds the shared loader with a 10 MB FileCache in an imageCache folder under
     * the app cache directory, passing the application context; later calls ignore ctx.
     */
    public static ImageLoader getInstance(Context ctx){
        if (ImageLoader.sharedInstance != null) {
            return ImageLoader.sharedInstance;
        }
        File cache = ctx.getCacheDir();
        FileCache fileCache = new FileCache(new File(cache, "imageCache"), 10 * 1024 * 1024);
        ImageLoader.sharedInstance = new ImageLoader(fileCache, ctx.getApplicationContext());

        return ImageLoader.sharedInstance;
    }

    /**
     * Closes the gate: a download in progress finishes, then its thread blocks at the next await.
     */
    public void suspend()
    {
        downloadGate.suspend();
    }

    /**
     * Reopens the gate so blocked download threads continue.
     */
    public void resume()
    {
        downloadGate.resume();
    }
    /**
     * Only memory is cleared; the file cache keeps its files.
     */
    public void clearMemoryCache()
    {
        bitmapCache.clear();
    }
    /**
     * Removes only the entry under the bare url, the key used by requests with no target size;
     * sized entries keep their suffixed keys.
     */
    public void clearMemoryCache(String url)
    {
        bitmapCache.remove(url);
    }

    /**
     * Replaces the list's scroll listener so downloads pause while it scrolls or flings and resume
     * once idle; the gate is opened first so it starts in the running state.
     */
    public void suspendOnScroll(AbsListView listView)
    {
        resume();
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    suspend();
                } else {
                    resume();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });
    }
    /**
     * Adds rather than replaces a listener, so each call on the same RecyclerView registers
     * another one that toggles the gate.
     */
    public void suspendOnScroll(RecyclerView listView)
    {
        resume();
        listView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    suspend();
                } else {
                    resume();
                }
            }
        });
    }

    /**
     * The drawable asks for the image at full size (-1 by -1) the first time it is drawn.
     */
    public Drawable createLazyDrawable(String url){
        return new LazyBitmapDrawable(this, url, -1, -1);
    }
    public Drawable createLazyDrawable(String url, int width, int height){
        return new LazyBitmapDrawable(this, url, width, height);
    }
    /**
     * On a memory hit the listener is called before this returns; otherwise it is called later on
     * the UI thread. Requests hold listeners only weakly, so the caller must keep its own
     * reference.
     */
    public void getImage(String url, int width, int height, ImageLoadListener listener)
    {
        requestImage(url, width, height, listener);
    }
    public void getImage(String url, ImageLoadListener listener)
    {
        requestImage(url, -1, -1, listener);
    }
    public void setImage(ImageView target, String url)
    {
        setImage(target, url, NO_DEFAULT_DRAWABLE);
    }
    public void setImage(ImageView target, String url, int defaultResource)
    {
        setImage(target, url, -1, -1, defaultResource);
    }
    /**
     * Detaches the view's handler; removeListener interrupts a running download once no listener
     * is left, and the request leaves the queue only if it has no live listener.
     */
    public void cancel(ImageView target)
    {
        synchronized (pendingRequests) {
            // first, cancel a pending request for this ImageView
            ImageViewHandler handler = viewHandlers.get(target);
            if (handler != null) {
                viewHandlers.remove(target);
                handler.cancel();
                if (!handler.request.isAlive()) {
                    pendingRequests.remove(handler.request);
                }
            }
        }
    }
    /**
     * A repeat call for the same view with the same URL and size returns at once, even while that
     * load is still running. Otherwise the old handler is detached and a new one registered; the
     * default resource is shown for an empty URL or while an uncached image loads. On a memory hit
     * the handler runs synchronously under this lock and its removeViewEntries re-enters it to
     * delete the entry just added.
     */
    public void setImage(ImageView target, String url, int width, int height, int defaultResource)
    {
        synchronized (pendingRequests) {
            // first, cancel a pending request for this ImageView
            ImageViewHandler handler = viewHandlers.get(target);
            if (handler != null) {
                if (handler.request.url.equals(url) && handler.request.isSameTargetSize(width, height)) {
                    return; // imageView is already set (more or less), we are done
                }
                viewHandlers.remove(target);
                handler.cancel();
            }

            // add a new image request if there is a URL
            if (!TextUtils.isEmpty(url)) {
                ImageViewHandler viewHandler = new ImageViewHandler(target, url);
                viewHandlers.put(target, viewHandler);
                if (requestImage(url, width, height, viewHandler)) {
                    // all good
                    return;
                }
            }
            if (defaultResource != 0) {
                target.setImageDrawable(ContextCompat.getDrawable(target.getContext(), defaultResource));
            }
        }

    }

    /**
     * Returns true only on a memory hit, after calling the listener. Otherwise the listener joins
     * a queued request with the same URL and size, or a new one is queued, and false is returned.
     */
    private boolean requestImage(String url, int width, int height, ImageLoadListener listener)
    {

        // Try and load from cache
        Drawable cachedDrawable = getCachedDrawable(url, width, height);
        if (cachedDrawable != null) {
            listener.onImageLoaded(url, cachedDrawable);
            return true;
        }

        boolean startThread;
        synchronized (pendingRequests) {
            // Is there a pending request for this image?
            for (ImageRequest r : pendingRequests) {
                if (url.equals(r.url) && r.isSameTargetSize(width, height)) {
                    r.listeners.add(new WeakReference<ImageLoadListener>(listener));
                    if (listener instanceof ImageViewHandler)
                        ((ImageViewHandler) listener).setRequest(r);
                    return false;
                }
            }

            // add new entry
            ImageRequest imageRequest = new ImageRequest(url, width, height, bitmapCache);
            imageRequest.listeners.add(new WeakReference<ImageLoadListener>(listener));
            if (listener instanceof ImageViewHandler)
                ((ImageViewHandler) listener).setRequest(imageRequest);
            pendingRequests.add(imageRequest);
            // A thread starts only if the queue outnumbers active threads and the cap allows; with
            // 2 active and 3 queued a third starts, with 4 active none does.
            startThread = pendingRequests.size() > activeDownloads && activeDownloads < MAX_CONCURRENT_DOWNLOADS;
            if (startThread) {
                activeDownloads++;
            }

            // tell the thread pool there is a job
            pendingRequests.notify();
        }

        // if we need to fire up a new thread, then now is the time to do that
        if (startThread) {
            // Started outside the lock; the slot was already counted above, and the thread's exit
            // path gives it back.
            runInNewThread(new ImageDownloader());
        }

        return false;
    }

    /**
     * Download threads run one priority step below the caller's thread.
     */
    protected void runInNewThread(Runnable runnable)
    {
        Thread current = Thread.currentThread();
        Logger.logDebug("ImageLoader - Starting new thread for image download, current count:" + activeDownloads);
        Thread thread = new Thread(runnable);
        thread.setPriority(current.getPriority() - 1);
        thread.start();
    }
    protected void runOnUiThread(Runnable runnable)
    {
        uiHandler.post(runnable);
    }

    private Drawable getCachedDrawable(String url, int w, int h)
    {
        return bitmapCache.get(getCacheKey(url, w, h));
    }
    /**
     * Sized requests get a suffix so they cache apart: url u with 100 and -1 becomes
     * "u#w=100&h=-1", while -1,-1 or 0,0 keeps u itself.
     */
    public static String getCacheKey(String url, int w, int h)
    {
        if (w > 0 || h > 0) {
            url = url + String.format(Locale.US, "#w=%d&h=%d", w, h);
        }
        return url;
    }

    /**
     * Sends a GET with 300-second connect and read timeouts; only a 2xx body is read, via
     * fileCache.put. Any other status returns null, which ImageRequest.run reports as a failure
     * with no throwable. The connection is disconnected once the response code has been requested.
     */
    private Drawable downloadImage(String imageUrl, int width, int height) throws Exception
    {
        Drawable drawable = null;

        URL url = new URL(imageUrl);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "image/*");
        connection.setConnectTimeout(300000);
        connection.setReadTimeout(300000);

        try {
            int status = connection.getResponseCode();

            if (status >= 200 && status < 300) {
                Logger.logDebug("ImageLoader - Successfully dowloaded image from " + imageUrl);
                InputStream input = null;
                try {
                    input = connection.getInputStream();
                    drawable = fileCache.put(imageUrl, width, height, input);
                } finally {
                    if (input != null) {
                        input.close();
                    }
                }
            } else {
                Logger.logDebug("ImageLoader - Image not loaded because the server returned status code:" + status
                        + ", url: " + imageUrl);
            }
        } finally {
            connection.disconnect();
        }

        return drawable;
    }

    /**
     * One download shared by every listener asking for the same URL and target size. A download
     * thread records drawable or failure, then run on the UI thread caches the result and notifies
     * the listeners, which are held weakly. cancelled becomes true once the last listener is
     * removed and is never reset.
     */
    private static class ImageRequest implements Runnable
    {
        private Drawable drawable;
        private Throwable failure;

        private final List<WeakReference<ImageLoadListener>> listeners;
        /**
         * Dropped by run after delivery.
         */
        private LruCache<String, Drawable> cache;
        /**
         * Set and cleared under this request's own lock while a download thread works on it, so
         * removeListener can interrupt that thread.
         */
        public volatile Thread executorThread;
        private volatile boolean cancelled;
        public String url;
        private int targetWidth;
        private int targetHeight;

        public ImageRequest(String url, int width, int height, LruCache<String, Drawable> cache)
        {
            this.listeners = Collections.synchronizedList(new ArrayList<WeakReference<ImageLoadListener>>());
            this.cancelled = false;
            this.url = url;
            this.targetWidth = width;
            this.targetHeight = height;
            this.cache = cache;
        }

        /**
         * Drops the given listener and any cleared references; when none remain the request is
         * cancelled and a running download interrupted. The interrupt is sent under the request's
         * lock, the same lock download holds while clearing executorThread, so it cannot reach the
         * thread once it has moved on.
         */
        public void removeListener(ImageLoadListener listener)
        {
            synchronized (listeners) {
                Iterator<WeakReference<ImageLoadListener>> iter = listeners.iterator();
                while (iter.hasNext()) {
                    WeakReference<ImageLoadListener> ref = iter.next();
                    if (!(ref.get() == listener || ref.get() == null))
                        continue;
                    iter.remove();
                }

                cancelled |= listeners.isEmpty();

                synchronized (this) {
                    if (cancelled && executorThread != null) {
                        Log.w("ImageLoader", "Download canceled: " + url);
                        executorThread.interrupt();
                    }
                }
            }
        }
        public int getTargetWidth()
        {
            return targetWidth;
        }

        public int getTargetHeight()
        {
            return targetHeight;
        }

        /**
         * Exact match, so -1,-1 and 0,0 are different requests although both use the bare-URL
         * cache key.
         */
        public boolean isSameTargetSize(int width, int height)
        {
            return targetWidth == width && targetHeight == height;
        }

        /**
         * False once cancelled or when every weak reference has been cleared; downloaders check
         * this before starting and again before the network fetch.
         */
        public boolean isAlive()
        {
            if (!cancelled) {
                synchronized (listeners) {
                    for (WeakReference<ImageLoadListener> ref : listeners) {
                        if (ref.get() != null)
                            return true;
                    }
                }
            }
            return false;
        }

        /** This is called from the executor thread, but does not yet notify the UI*/
        public void setImageLoadFailed(Throwable failure)
        {
            this.failure = failure;
        }
        /** This is called from the executor thread, but does not yet notify the UI*/
        public void setImageLoaded(Drawable d)
        {
            this.drawable = d;
        }

        /** This can only be called from the UI thread */
        public void notifyImageLoaded()
        {
            synchronized (listeners) {
                for (WeakReference<ImageLoadListener> ref : listeners) {
                    ImageLoadListener l = ref.get();
                    if (l != null) l.onImageLoaded(url, drawable);
                }
            }
        }
        /** This can only be called from the UI thread */
        public void notifyImageLoadFailed()
        {
            synchronized (listeners) {
                for (WeakReference<ImageLoadListener> ref : listeners) {
                    ImageLoadListener l = ref.get();
                    if (l != null) l.onImageLoadFailed(url, failure);
                }
            }
        }

        /** This is the Runnable that runs on the UI thread, notifying all this
         * instances handler's of the operation result.
         */
        @Override
        public void run()
        {
            // A null drawable is treated as failure even when no throwable was recorded, so
            // listeners may receive a null error.
            if (drawable != null) {
                Logger.logDebug("ImageLoader - [" + hashCode() + "] ImageView success for:" + url);
                // there is a bitmap for us, cache it unless it is too big
                long size = sizeEstimator.sizeOf(drawable);

                // An oversized result is delivered but not kept, so the next request for it goes
                // through a download thread again.
                if (size < imageSizeLimit) {
                    this.cache.put(getCacheKey(this.url, this.targetWidth, this.targetHeight), drawable);
                } else {
                    Logger.logWarning(
                            "ImageLoader - [" + hashCode() + "] Image too big ("+size+") for cache. Url:" + this.url);
                }
                notifyImageLoaded();

            } else {

                Logger.logWarning("ImageLoader - [" + hashCode() + "] loading failed", failure);

                notifyImageLoadFailed();
            }
            // run is invoked by the notifier once per poll from notifyQueue.
            this.cache = null;
        }
    }

    /**
     * Listener that sets the result on its weakly held ImageView and removes its map entry on
     * success or failure.
     */
    private class ImageViewHandler implements ImageLoadListener
    {

        private ImageRequest request;
        public WeakReference<ImageView> target;

        public ImageViewHandler(ImageView target, String url)
        {
            this.target = new WeakReference<ImageView>(target);
        }

        public void setRequest(ImageRequest request)
        {
            this.request = request;
        }

        public void cancel()
        {
            // Relies on setRequest having been called, which requestImage does whenever the
            // request is not served from memory.
            this.request.removeListener(this);
        }

        @Override
        public void onImageLoadFailed(String url, Throwable error)
        {
            removeViewEntries();
            Logger.logDebug("ImageLoader - [" + hashCode() + "] Could not retrieve image from:" + url);
        }

        @Override
        public void onImageLoaded(String url, Drawable drawable)
        {
            removeViewEntries();

            ImageView view = target.get();
            if (view != null) {
                view.setImageDrawable(drawable);
            }
        }

        /** Removes the handler entries of this handler's View and of collected Views */
        private void removeViewEntries()
        {
            // Removes entries whose key is this view or null; if the view was collected, target is
            // null and only null keys match.
            ImageView target = this.target.get();
            synchronized (pendingRequests) {
                // we don't need this viewHandler anymore
                Iterator<Map.Entry<ImageView, ImageViewHandler>> iter = viewHandlers.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<ImageView, ImageLoader.ImageViewHandler> e = iter.next();
                    if (e.getKey() == target || e.getKey() == null) {
                        iter.remove();
                    }
                }
            }
        }

    }

    /** The executor thread that downloads images from urls and stores them in the file cache */
    private class ImageDownloader implements Runnable
    {
        /** Set when loop already decremented activeDownloads while deciding to exit */
        private boolean countReleased;

        /**
         * Each exit releases exactly one activeDownloads slot, either in loop's idle check or
         * here.
         */
        public void run()
        {
            try {
                loop();
            } finally {
                synchronized (pendingRequests) {
                    if (!countReleased) {
                        activeDownloads--;
                    }
                }
            }
        }

        /**
         * Each pass waits at the gate, takes the next live request, downloads it and queues it for
         * the UI thread; after a 500 ms wait with nothing queued the thread exits. An interrupt
         * during either wait also ends it.
         */
        public void loop()
        {
            while (true) {
                try {
                    downloadGate.await();
                } catch (InterruptedException ex) {
                    // Clears the interrupt flag before leaving.
                    Thread.interrupted();
                    break;
                }

                ImageRequest request = nextRequest();
                if (request != null) {
                    try {
                        Drawable drawable = download(request);
                        request.setImageLoaded(drawable);
                    } catch (Throwable t) {
                        request.setImageLoadFailed(t);
                    }

                    // Notify the UI-thread of the request
                    int inProgressSize;
                    synchronized (pendingRequests) { // we need to synchronize this to avoid the notifier running while we
                                                     // are still updating the inProgressRequests list
                        inProgressRequests.remove(request);
                        inProgressSize = inProgressRequests.size();
                    }
                    synchronized (notifyQueue) {
                        notifyQueue.add(request);
                        // While other downloads are still running the notifier is delayed 50 ms so
                        // several results are delivered in one batch.
                        if (inProgressSize > 0) {
                            // add a delay if there are multiple requests that are coming in, eventually (when done) this
                            // should be all lined up.
                            uiHandler.postDelayed(notifier, 50);
                        } else {
                            uiHandler.post(notifier);
                        }
                    }
                } else { // nothing to do, sleep / die?
                    try {
                        synchronized (pendingRequests) {
                            pendingRequests.wait(500);
                        }
                    } catch (InterruptedException ex) {
                        Logger.logWarning("ImageFileCache - interuptted while waiting for next job");
                        Thread.interrupted();
                        break;
                    }
                    // Die if there is still no work to do.
                    synchronized (pendingRequests) {
                        // Deciding to exit and decrementing under the same lock as requestImage's
                        // count check keeps a new request from relying on a thread that is about
                        // to end.
                        if (pendingRequests.isEmpty()) {
                            activeDownloads--;
                            // Tells run not to decrement again.
                            countReleased = true;
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Pops requests from the front, discarding those without live listeners, and moves the
         * first live one to inProgressRequests; returns null when the queue runs out.
         */
        private ImageRequest nextRequest()
        {
            synchronized (pendingRequests) {
                ImageRequest request = null;
                while (request == null) {
                    ImageRequest next = pendingRequests.isEmpty() ? null : pendingRequests.get(0);
                    if (next == null) {
                        return null;
                    }
                    pendingRequests.remove(next);
                    if (next.isAlive()) {
                        inProgressRequests.add(next);
                        request = next;
                    } else {
                        Logger.logDebug("ImageLoader - Image request expired, we saved some bytes :) " + next.url);
                    }
                }
                return request;
            }
        }

        /**
         * Tries the file cache, then the network if nothing was found and the request still has
         * listeners. Exceptions from either step are logged and yield null; an OutOfMemoryError
         * also yields null and schedules a memory-cache clear.
         */
        public Drawable download(ImageRequest request) throws IOException
        {
            Drawable drawable = null;

            synchronized (request) {
                request.executorThread = Thread.currentThread();
            }
            try {
                try {
                    drawable = fileCache.get(request.url, request.getTargetWidth(), request.getTargetHeight());
                } catch (IOException e) {
                    Logger.logWarning("ImageLoader - Failed to open image from file cache", e);
                }

                if (drawable == null && request.isAlive()) {
                    try {
                        Logger.logDebug("ImageLoader - download image: " + request.url);
                        drawable =
                                downloadImage(request.url, request.getTargetWidth(), request.getTargetHeight());
                    } catch (IOException e) {
                        Logger.logWarning("ImageLoader - Failed to download image from file cache", e);
                    } catch (URISyntaxException e) {
                        Logger.logWarning("ImageLoader - Invalid image url: " + request.url, e);
                    } catch (Exception e) {
                        Logger.logWarning("ImageLoader - Could not download image: " + request.url, e);
                    }
                }
            } catch (OutOfMemoryError e) {

                Logger.logWarning("ImageLoader - Could not load image into memory: " + request.url
                        + ", current count:"
                        + bitmapCache.size(), e);

                runOnUiThread(new Runnable() {

                    @Override
                    public void run()
                    {
                        Logger.logWarning("ImageLoader - Cleared image cache");
                        // Runs on the UI thread through the Handler.
                        bitmapCache.clear();
                        System.gc(); // just to be sure
                        System.gc(); // just to be sure
                    }
                });
            } finally {
                synchronized (request) {
                    // Clears any interrupt sent by removeListener so it cannot end this thread's
                    // next wait; holding the request lock means no further interrupt for this
                    // request can arrive after it.
                    Thread.interrupted(); // clear the interrupt
                    request.executorThread = null;
                }
            }

            return drawable;
        }
    }

    /**
     * Drains notifyQueue completely, so one run delivers everything queued so far. Listener
     * callbacks run while the queue lock is held, so downloaders adding results wait until
     * delivery ends.
     */
    private class NotifiyListenerRunnable implements Runnable
    {
        public void run()
        {
            synchronized (notifyQueue) {
                if (!notifyQueue.isEmpty()) {
                    Logger.logDebug("Notifiying " + notifyQueue.size() + " requests");
                    ImageRequest request = notifyQueue.poll();
                    while (request != null) {
                        request.run();
                        request = notifyQueue.poll();
                    }
                }
            }
        }
    }

}
