package si.garratia.inuit.android.cache;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import si.garratia.inuit.android.util.HeaderedValue;

/**
 * Writes loaded bitmaps into the ImageView owning a request and sets its placeholder and error images.
 * 
 * Bitmaps are wrapped in a {@link RecyclingBitmapDrawable}, which marks them as set by this handler. Hidden views
 * holding such a drawable get the placeholder back and reload the image once they are visible again.
 */
public class ImageViewRequestHandler implements RequestTarget {
    private static final String TAG = "ImageViewRequestHandler";

    @Override
    public void onSuccess(ImageRequest request, HeaderedValue<Bitmap> result) {
        ImageView target = getTarget(request);
        if (target == null) {
            return;
        }

        Bitmap image = result.getValue();
        if (image != null) {
            // The wrapper marks the drawable as set by this handler, which deferIfHidden relies
            // on.
            target.setImageDrawable(new RecyclingBitmapDrawable(target.getResources(), image));
        }
    }

    @Override
    public void onError(ImageRequest request, Throwable error) {
        ImageView target = getTarget(request);
        if (target == null) {
            return;
        }

        // getPriority() is used as the drawable resource id of the error image; 0 means none.
        if (request.getPriority() != 0) {
            try {
                target.setImageResource(request.getPriority());
            } catch (OutOfMemoryError oom) {
                Log.e(TAG, "Failed to set error image because OOM", oom);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onPrepare(ImageRequest request) {
        ImageView target = getTarget(request);
        if (target == null) {
            return;
        }

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // use a software layer on Android 4.2
            target.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // getSampleSize() is used as the placeholder resource id; 0 leaves the view unchanged.
        if (request.getSampleSize() != 0) {
            target.setImageResource(request.getSampleSize());
        }
    }

    private ImageView getTarget(ImageRequest request) {
        ImageView target = null;
        Object owner = request.getOwner();
        if (owner != null) {
            // An owner that is not an ImageView is logged and handled as if there were no target.
            if (!(owner instanceof ImageView)) {
                Log.w(TAG, "ImageViewHandler attached to a non ImageView instance. Request: " + request);
            } else {
                target = (ImageView) owner;
            }
        }

        return target;
    }

    @Override
    public boolean deferIfHidden(ImageRequest request) {
        ImageView target = getTarget(request);
        if (target == null) {
            return false;
        }

        Rect globalVisibleRect = new Rect();
        // The view counts as visible only if it has a visible rect, its window is visible and it
        // is shown.
        boolean globallyVisible = target.getGlobalVisibleRect(globalVisibleRect)
                && target.getWindowVisibility() == View.VISIBLE && target.isShown();

        if (globallyVisible || !(target.getDrawable() instanceof RecyclingBitmapDrawable)) {
            // If the view is visible or its drawable was not set by this handler
            // no action should be taken.
            return false;
        }

        // we set a placeholder image at this point so the view releases its hold on the Bitmap
        int sample = request.getSampleSize();
        target.setImageResource(sample != 0 ? sample : android.R.color.transparent);

        target.destroyDrawingCache();

        ViewTreeObserver viewTreeObserver = target.getViewTreeObserver();
        // The listener reloads the request once the view becomes visible again.
        ReloadOnPreDraw viewTreeListener = new ReloadOnPreDraw(request, viewTreeObserver);
        viewTreeObserver.addOnPreDrawListener(viewTreeListener);

        return true;
    }

    /**
     * Marks drawables that were set by this handler.
     */
    private static final class RecyclingBitmapDrawable extends BitmapDrawable {

        public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
            super(res, bitmap);
        }
    }

    private static class ReloadOnPreDraw implements ViewTreeObserver.OnPreDrawListener, Runnable {

        private ImageRequest request;

        private ViewTreeObserver viewTreeObserver;

        public ReloadOnPreDraw(ImageRequest request, ViewTreeObserver viewTreeObserver) {
            this.request = request;
            this.viewTreeObserver = viewTreeObserver;
        }

        @Override
        public boolean onPreDraw() {
            // Once the view is attached its listeners move to the observer of its window, so the
            // view's current observer replaces a kept one that is no longer alive.
            if (null != viewTreeObserver && !viewTreeObserver.isAlive() && null != request.getOwner()) {
                viewTreeObserver = ((View) request.getOwner()).getViewTreeObserver();
            }
            // removeOnPreDrawListener throws on an observer that is no longer alive, so a dead
            // observer is only dropped.
            if (null != viewTreeObserver && viewTreeObserver.isAlive()) {
                // The cast holds because getTarget accepted this owner as an ImageView before the
                // listener was added.
                ImageView imageView = (ImageView) request.getOwner();
                if (null == imageView) {
                    viewTreeObserver.removeOnPreDrawListener(this);
                    // Returning false cancels the current draw pass.
                    return false;
                } else {
                    Rect globalVisibleRect = new Rect();
                    if (imageView.getGlobalVisibleRect(globalVisibleRect)
                            && imageView.getWindowVisibility() == View.VISIBLE) {

                        viewTreeObserver.removeOnPreDrawListener(this);
                        Log.d(TAG, "Reload image request:" + request);
                        // resume after a short delay
                        imageView.getHandler().postDelayed(this, 50);
                    }
                }
            } else {
                viewTreeObserver = null;
                request = null;
            }

            return true;
        }

        @Override
        public void run() {
            // Nothing happens if the request was cancelled or its view collected during the 50 ms
            // delay.
            if (request.isActive()) {
                request.isReady();
            }
        }

    }
}
