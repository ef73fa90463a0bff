/*
 * Gives RequestTarget no-op defaults so subclasses implement only onSuccess. deferIfHidden answers
 * false, so it never marks a finished request as changed.
 */
package si.garratia.inuit.android.cache;

import android.graphics.Bitmap;

import si.garratia.inuit.android.util.HeaderedValue;

public abstract class RequestListenerAdapter implements RequestTarget {
    @Override
    public void onPrepare(ImageRequest req) {

    }

    @Override
    public boolean deferIfHidden(ImageRequest req) {
        return false;
    }

    @Override
    public abstract void onSuccess(ImageRequest req, HeaderedValue<Bitmap> data);

    @Override
    public void onError(ImageRequest req, Throwable t) {

    }
}
