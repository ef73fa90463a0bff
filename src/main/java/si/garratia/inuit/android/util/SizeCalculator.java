package si.garratia.inuit.android.util;

import android.graphics.Rect;
import android.util.Log;

/**
 * Derives decode sample sizes and output sizes from an optional max bound and an optional target
 * size. A bound of 0 means unset.
 */
public class SizeCalculator {

    private static final String TAG = "SizeCalculator";

    private static final boolean DEBUG = true;

    public static int calculateInSampleSize(int maxWidth, int maxHeight, int targetWidth,
                                            int targetHeight, int width, int height) {
        // compareSizes result: 0 means max is used, 1 means target is used, -1 means neither.
        int compare = compareSizes(maxWidth, maxHeight, targetWidth, targetHeight);

        boolean isMaxPreferred = compare == 0;
        boolean isTargetPreferred = compare == 1;

        // Overwrite values, the && and || conditions below will be evaluated more easily
        if (!isMaxPreferred) {
            if (!isTargetPreferred) {
                // With neither bound used, both are zeroed, so the check below is skipped and
                // inSample stays 1.
                maxWidth = 0;
                maxHeight = 0;
            } else {
                maxWidth = targetWidth;
                maxHeight = targetHeight;
            }
        }


        // Largest inSample is used but height and width are weighted equally
        int inSample = 1;
        if (maxWidth != 0 || maxHeight != 0) {
            // A zero source dimension always yields 1.
            if (width != 0 && height != 0) {
                int halfWidth = width;
                int halfHeight = height;

                if (isMaxPreferred) {
                    // Max mode halves while either dimension is still at least twice its bound; a
                    // zero bound is ignored. Width 4000, max 1000: 2000, then 1000, pass, and 500
                    // stops, giving 4.
                    while ((halfWidth / inSample / 2) >= maxWidth && maxWidth > 0
                            || (halfHeight / inSample / 2) >= maxHeight && maxHeight > 0) {
                        inSample *= 2;
                    }
                } else {
                    // Target mode halves only while both halves stay at or above the target, so
                    // the image never drops below it. 4000x3000, target 1000x1000: 2000x1500
                    // passes, 1000x750 stops, giving 2.
                    while ((halfWidth / inSample / 2) >= maxWidth && (halfHeight / inSample
                            / 2) >= maxHeight) {
                        inSample *= 2;
                    }
                }

                if (DEBUG && inSample > 1) {
                    if (DEBUG) {
                        Log.d(TAG, "calculateInSampleMaxSize power: " + inSample
                                + ", isMaxPreffered: "
                                + isMaxPreferred);
                    }
                }
            }
        }

        return inSample;

    }

    public static int compareSizes(int maxWidth, int maxHeight, int targetWidth, int targetHeight) {
        // Max wins when at least one max side is positive and the target is unset or exceeds max
        // on either side. Max 1000x1000 with target 2000x200 gives 0.
        if (!(maxWidth <= 0 && maxHeight <= 0)
                && !((targetWidth != 0 || targetHeight != 0) && targetWidth <= maxWidth
                && targetHeight <= maxHeight)) {
            // Max size is defined and the target size does not fit into it, we prefer max
            return 0;
        }

        // Reached when max is unset or the target fits inside it. A target without a positive side
        // gives -1. Max 0x0 with target 300x200 gives 1.
        if ((targetWidth <= 0 && targetHeight <= 0) || (maxWidth != 0 || maxHeight != 0)
                && maxWidth < targetWidth && maxHeight < targetHeight) {
            // Target size is not defined or larger than max
            return -1;
        }

        // Target size is usable, we prefer it
        return 1;
    }

    /**
     * Calculates the target size of an original image with specified original size
     * based on specified maximum and target sizes. First clips the bounds of the original size by
     * either max or target size. Then resizes it to make it fill the target size area (both width
     * and height).
     *
     * @param maxWidth the max width bound for source image
     * @param maxHeight the max height bound for source image
     * @param targetWidth the target width
     * @param targetHeight the target height
     * @param origWidth the original image width
     * @param origHeight the original image height
     *
     * @return rectangle with new size of image scaled to minimally fill the size area
     */
    public static Rect calculateTargetRect(int maxWidth, int maxHeight, int targetWidth,
                                           int targetHeight, int origWidth, int origHeight) {
        int compare = compareSizes(maxWidth, maxHeight, targetWidth, targetHeight);

        boolean isMaxPreferred = compare == 0;
        boolean isTargetPreferred = compare == 1;

        int newWidth = 0;
        int newHeight = 0;

        // Clip the original size by either max or target size (and then resize to make it fill the
        // target size area)
        int boundingWidth = origWidth;
        int boundingHeight = origHeight;

        if (isMaxPreferred) {
            boundingWidth = maxWidth;
            boundingHeight = maxHeight;
        } else if (isTargetPreferred) {
            boundingWidth = targetWidth;
            boundingHeight = targetHeight;
        }

        // Scale ratio per side. If one bound is 0, that side takes the other side's ratio.
        double width = (double) boundingWidth / (double) origWidth;
        double height = (double) boundingHeight / (double) origHeight;

        if (width == 0) {
            width = height;
        }
        if (height == 0) {
            height = width;
        }

        double resize = 1;

        // Max size has priority, othwerwise target size is applied
        if (isMaxPreferred) {
            // Min keeps the image inside max; max makes it cover the target. For 4000x3000: max
            // 1000x1000 gives 1000x750, target 1000x1000 gives 1333x1000. With neither used, the
            // original size is kept.
            resize = Math.min(width, height);
        } else if (isTargetPreferred) {
            resize = Math.max(width, height);
        }

        // Casting truncates, so results round down.
        newWidth = (int) (origWidth * resize);
        newHeight = (int) (origHeight * resize);

        if (DEBUG) {
            Log.d(TAG, "max size: " + maxWidth + ", " + maxHeight + ", target size: " + targetWidth
                    + ", " + targetHeight + " new: " + newWidth + ", " + newHeight + ", orig size: "
                    + origWidth + ", " + origHeight);
        }

        return new Rect(0, 0, newWidth, newHeight);
    }
}
