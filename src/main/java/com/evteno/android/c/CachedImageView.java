/*
 * An ImageView that loads a bitmap from a URL on a background thread, caching each image as a file
 * named by its URL-encoded address in the EvteNoPrefs image cache directory. loadImage records the
 * Activity and URL and starts a fresh thread for the task. On a cache hit the task decodes the
 * file on the UI thread; on a miss it downloads and decodes on its own thread, then shows the
 * image and writes the PNG cache on the UI thread. Each UI step first checks that the view's
 * current URL still matches, so a slower earlier load cannot replace a newer image.
 */
package com.evteno.android.c;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class CachedImageView extends AppCompatImageView {

    private Activity activity;
    private String imageUrl;

    public CachedImageView(Context context) {
        super(context);
    }

    public CachedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CachedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each call starts a new thread and nothing cancels earlier ones; activity must be non-null
     * because results are delivered through its runOnUiThread.
     */
    public void loadImage(Activity activity, String imageUrl) {
        this.activity = activity;
        this.imageUrl = imageUrl;
        new Thread(new ImageFetchTask()).start();
    }

    /**
     * Kept as an inner class so it can read the view's current imageUrl and call setImageBitmap.
     */
    class ImageFetchTask implements Runnable {

        // Taken when loadImage starts the task, so a later call cannot change what this one loads
        // and caches. Only the latest call's image is shown.
        private final Activity activity = CachedImageView.this.activity;
        private final String imageUrl = CachedImageView.this.imageUrl;

        @Override
        public void run() {
            String encodedBannerUrl = "";
            try {
                // Encoding turns the whole URL into a single file name, for example "a/b?c"
                // becomes "a%2Fb%3Fc"; a null URL is encoded as "null".
                encodedBannerUrl = URLEncoder.encode("" + imageUrl, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                return;
            }
            final File cacheFile = new File(EvteNoPrefs.getImageCacheDir(),
                    encodedBannerUrl);

            // Cached files are never expired here, so once a file exists every later load of that
            // URL reads it.
            if (cacheFile.exists()) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Bitmap bitmap = BitmapFactory.decodeFile(""
                                    + cacheFile);
                            if (TextUtils.equals(imageUrl, CachedImageView.this.imageUrl)) {
                                setImageBitmap(bitmap);
                            }
                        } catch (Exception cause) {
                            AppUtils.logErrorInContext(null, cause,
                                    "Getting cached image from " + cacheFile);
                        }
                    }
                });
            } else {
                try {
                    // Any content that is not an InputStream, or any network error, ends in the
                    // outer catch, which only logs and leaves the view's current image unchanged.
                    InputStream is = (InputStream) new URL(imageUrl)
                            .getContent();
                    final Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(is);
                    } finally {
                        // The stream is closed even when decoding throws.
                        is.close();
                    }
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (TextUtils.equals(imageUrl, CachedImageView.this.imageUrl)) {
                                setImageBitmap(bitmap);
                            }
                            FileOutputStream fosBanner = null;
                            try {
                                Log.i("" + CachedImageView.this,
                                        "Writing image " + imageUrl
                                                + " to cache " + cacheFile);
                                // Writing happens after the image is shown (if still current). A failed
                                // write or a null bitmap leaves no cache file; an exception gets logged.
                                fosBanner = new FileOutputStream(
                                        cacheFile);
                                // PNG is lossless, so the quality argument of 90 has no effect.
                                boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 90,
                                        fosBanner);
                                fosBanner.flush();
                                fosBanner.close();
                                if (!written) {
                                    // Deleting the file matters because its mere existence counts
                                    // as a cache hit on the next load.
                                    cacheFile.delete();
                                }
                            } catch (Exception cause) {
                                if (fosBanner != null) {
                                    try {
                                        fosBanner.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                                // Removes any partly written file for the same reason, so a broken
                                // file is not served as a cache hit.
                                cacheFile.delete();
                                AppUtils.logErrorInContext(null, cause,
                                        "Writing cache of image to " + cacheFile);
                            }
                        }
                    });
                } catch (Exception cause) {
                    AppUtils.logErrorInContext(null, cause,
                            "Downloading image from " + imageUrl);
                }
            }
        }
    }
}
