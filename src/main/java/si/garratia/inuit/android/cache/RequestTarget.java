package si.garratia.inuit.android.cache;

import android.graphics.Bitmap;

import si.garratia.inuit.android.util.HeaderedValue;

/**
 * Interface implemented by objects interested in writing Bitmap requests to a given target.
 */
public interface RequestTarget {
    /**
     * Prepares the target (view) for the given request.
     */
    public void onPrepare(ImageRequest request);

    /**
     * Writes the successfully loaded result to the target.
     */
    public void onSuccess(ImageRequest request, HeaderedValue<Bitmap> result);

    /**
     * Informs the target that an error has occurred.
     */
    public void onError(ImageRequest request, Throwable error);

    /**
     * Allows a defer to a later time of writing data to a given target (view).
     */
    public boolean deferIfHidden(ImageRequest request);
}
