/*
 * Loads a drawable resource on a background thread as a small blurred bitmap. Starting the loader
 * always forces a fresh load, and stopping or resetting cancels it; loadInBackground decodes the
 * resource at reduced size, blurs a mutable copy with StackBlur, and falls back to plainer
 * decoding when that fails.
 */
package com.garrotor.droid.lockerroom.v2.wdt.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BlurBuilderLoader extends android.support.v4.content.AsyncTaskLoader<Bitmap> {

    private static final int BLUR_RADIUS = 5;
    private int resourceId;

    public BlurBuilderLoader(final Context context, int resIn) {
        super(context);
        this.resourceId = resIn;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }


    private Bitmap loadBlurredBitmap(final int resId) {
        Bitmap bitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // Decoding at one sixteenth of each dimension keeps the blur cheap; 32 is tried after
            // an OutOfMemoryError.
            options.inSampleSize = 16;
            options.inMutable = true;
            bitmap = BitmapFactory.decodeResource(getContext().getResources(), resId, options);
            // StackBlur writes its result back with setPixels, which needs this mutable copy.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap = StackBlur.blur(BLUR_RADIUS, bitmap);
        } catch (final Exception e) {
            // On any exception the full-size, unblurred resource is returned instead.
            bitmap = BitmapFactory.decodeResource(getContext().getResources(), resId);
        } catch (final OutOfMemoryError E) {
            System.gc();
            System.gc();
            if (bitmap != null) {
                bitmap.recycle();
            }
            options.inSampleSize = 32;
            bitmap = BitmapFactory.decodeResource(getContext().getResources(), resId, options);
        }
        return bitmap;
    }

    @Override
    public Bitmap loadInBackground() {
        return loadBlurredBitmap(resourceId);
    }
}
