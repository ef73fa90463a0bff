/*
 * An image load request that gathers size, sampling, cache, priority and transformation settings
 * and submits itself to its ImageService only when a setting has changed since the last
 * submission. Each setter ORs any difference into the changed flag, and a submitting tryLoad
 * clears it and sets the inherited finished flag. The request registers itself as its own callback
 * and passes start, success and error on to every registered RequestTarget. Delivery sets done and
 * then drops all listeners.
 */
package si.garratia.inuit.android.cache;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import si.garratia.inuit.android.util.HeaderedValue;

public class ImageRequest extends BaseRequest2<ImageService, Bitmap> implements BaseRequest2.Callback<Bitmap> {
    private static final String TAG = "ImageRequest";

    public String prefetchKey;

    private int sampleSize;

    private boolean useCache;

    private int maxWidth;

    private int maxHeight;

    private int targetWidth;

    private int targetHeight;

    private Priority transformation;

    private boolean done;

    private List<RequestTarget> listeners = new ArrayList<>();

    /**
     * Starts true so the first tryLoad submits. Setters, addListener and updateListeners can only
     * raise it, and only a submitting tryLoad lowers it.
     */
    private boolean changed = true;

    @Override
    public ImageRequest setPriority(int priority) {
        // Routed through updateResourceId so that a new priority also marks the request changed.
        return updateResourceId(priority);
    }

    public ImageRequest(ImageService service, Object owner, String url) {
        super(service, owner, url);

        setCallback(this);
    }

    public synchronized ImageRequest setPrefetchKey(String prefetchKey) {
        this.prefetchKey = prefetchKey;
        return this;
    }

    public synchronized String getPrefetchKey() {
        return prefetchKey;
    }

    public synchronized void prefetch() {
        // The header marks the submission as prefetch-only, and tryLoad removes it again so a
        // later full load is not sent as a prefetch. Unlike tryLoad, this ignores changed and
        // finished and resubmits on every call until delivery sets done.
        setHeader("Inuit-Prefetch-Only", (Boolean.TRUE.toString()));

        if (!done) {
            service.submitRequest(this);
        }
    }

    /**
     * Fetch and send the request to the service if it is not done yet.
     *
     * @param forceFirstLoad - set to true if you want the request to be fetched at least once, regardless of the state (active/visible) of the listeners associated to the request.
     * @return true if the request had changes or a load was forced. If false, we may have to try later.
     */
    public synchronized boolean tryLoad(boolean forceFirstLoad) {
        boolean live = false;

        headers.remove("Inuit-Prefetch-Only");

        if (!isActive()) {
            Log.w(TAG, "Trying to load an image on a invalid request");
        } else {
            // Example: a fresh request has changed set to true, so tryLoad(false) submits and
            // returns true. A second call with no setter in between returns false. While the
            // inherited finished flag stays set, a changed or forced call returns true but submits
            // nothing.
            if (changed || forceFirstLoad) {
                live = true;

                if (!finished) {
                    done = false;

                    service.submitRequest(this);

                    finished = true;
                    changed = false;
                }
            }
        }

        return live;
    }

    @Override
    public synchronized boolean isReady() {
        // Readiness is checked by attempting a load, so calling isReady can submit the request as
        // a side effect.
        return tryLoad(false);
    }

    public synchronized ImageRequest addListener(RequestTarget target) {
        if (!listeners.contains(target)) {
            listeners.add(target);

            this.changed = true;
        }

        return this;
    }

    public ImageRequest updateResourceId(int priority) {
        // Only the comparison holds the lock; super.setPriority runs after the lock is released.
        // It must call super rather than setPriority, which is overridden to route back here and
        // would recurse endlessly.
        synchronized (this) {
            this.changed = this.changed || this.priority != priority;
        }

        super.setPriority(priority);

        return this;
    }

    public synchronized int getSampleSize() {
        return sampleSize;
    }

    public synchronized ImageRequest setSampleSize(int sampleSize) {
        // The flag is sticky. Setting the same sample size again leaves changed as it was, while a
        // new value raises it until the next submitting tryLoad.
        this.changed = this.changed || this.sampleSize != sampleSize;

        this.sampleSize = sampleSize;

        return this;
    }

    @Override
    protected synchronized void deliver(HeaderedValue<Bitmap> result, Throwable error) {
        done = true;

        // Listeners are cleared only after super.deliver returns. Targets added after delivery
        // must therefore be registered again, which also marks the request changed.
        super.deliver(result, error);

        listeners.clear();
    }

    @Override
    protected void execute() {
        service.cancel(this);
    }

    protected synchronized void updateListeners() {
        if (done) {
            // deferIfHidden sits before the OR so every listener is asked, even once changed is
            // already true. Example: listeners answering true and then false leave changed true,
            // so done becomes false.
            for (RequestTarget provider : listeners) {
                // check if the target has not become active again (and deferred the request)
                changed = provider.deferIfHidden(this) || changed;
            }

            done = !changed;
        }
    }

    @Override
    public String toString() {
        return "[url: " + url + ", id:" + System.identityHashCode(this) + ", target width/height: " + targetWidth + "," + targetHeight + "]";
    }

    public synchronized ImageRequest setMaxSize(int width, int height) {
        this.changed = this.changed || this.maxWidth != width || this.maxHeight != height;

        this.maxWidth = width;
        this.maxHeight = height;

        return this;
    }

    public synchronized ImageRequest setTargetSize(int width, int height) {
        this.changed = this.changed || this.targetWidth != width || this.targetHeight != height;

        this.targetWidth = width;
        this.targetHeight = height;
        return this;
    }

    public synchronized boolean hasSize() {
        // valid if any width or height is set
        return targetWidth > 0 || targetHeight > 0 || maxWidth > 0 || maxHeight > 0;
    }

    public synchronized int getMaxWidth() {
        return maxWidth;
    }

    public synchronized int getMaxHeight() {
        return maxHeight;
    }

    public synchronized int getTargetWidth() {
        return targetWidth;
    }

    public synchronized int getTargetHeight() {
        return targetHeight;
    }

    public synchronized Priority getTransformation() {
        return transformation;
    }

    public synchronized ImageRequest setTransformation(Priority transformation) {
        // Transformations are compared by reference, so a different instance with equal content
        // still counts as a change.
        this.changed = this.changed || this.transformation != transformation;

        this.transformation = transformation;
        return this;
    }

    public synchronized boolean getUseCache() {
        return useCache;
    }

    public synchronized ImageRequest setUseCache(boolean useCache) {
        this.changed = this.changed || this.useCache != useCache;

        this.useCache = useCache;
        return this;
    }

    @Override
    public synchronized void onSuccess(HeaderedValue<Bitmap> response) {
        // Listener callbacks run while this request's lock is held.
        for (RequestTarget target : listeners) {
            target.onSuccess(this, response);
        }
    }

    @Override
    public synchronized void onError(Throwable error) {
        for (RequestTarget target : listeners) {
            target.onError(this, error);
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public synchronized void onStart() {
        for (RequestTarget target : listeners) {
            target.onPrepare(this);
        }
    }
}
