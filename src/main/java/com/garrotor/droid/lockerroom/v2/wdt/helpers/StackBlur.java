/*
 * Blurs a bitmap's RGB channels in place with a stack blur, which weights the neighbours within
 * the radius by a triangle peaking at the centre pixel. A horizontal pass blurs every row into
 * separate r, g and b arrays, then a vertical pass blurs those arrays column by column into pix,
 * keeping each pixel's original alpha. Both passes share stackIn, vmin and the dv lookup table,
 * and pixels beyond an edge count as copies of the edge pixel.
 */
package com.garrotor.droid.lockerroom.v2.wdt.helpers;

import android.graphics.Bitmap;

public class StackBlur {

    /**
     * Blurs specified {@link Bitmap} in place
     *
     * @param radiusIn       Radius to use in averaging of neighbouring pixels
     * @param inputBitmapIn  Input image to blur
     * @return               The input bitmap blurred, or null if the radius is below 1
     */
    public static Bitmap blur(final int radiusIn, final Bitmap inputBitmapIn) {

        // Callers must check for null, as a radius below 1 leaves the bitmap untouched and returns
        // null.
        if (radiusIn < 1) {
            return null;
        }

        final Bitmap bitmap = inputBitmapIn;
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] pix = new int[width * height];
        bitmap.getPixels(pix, 0, width, 0, 0, width, height);

        final int wm = width - 1;
        final int hm = height - 1;
        final int wh = width * height;
        final int div = radiusIn + radiusIn + 1;

        final int r[] = new int[wh];
        final int g[] = new int[wh];
        final int b[] = new int[wh];
        int rsum, gsum, bsum, x, y, i, p, yp, yi = 0, yw = 0;
        final int vmin[] = new int[Math.max(width, height)];

        // divsum is (radius + 1) squared, the sum of the weights 1, 2, ..., radius + 1, ..., 2, 1;
        // with radius 5, div is 11 and divsum is 36.
        int divsum = (div + 1) >> 1;
        divsum *= divsum;
        // dv turns a weighted sum straight into its average, e.g. 7200 / 36 = 200; a sum never
        // exceeds 255 * divsum, so 256 * divsum entries cover every index.
        final int dv[] = new int[256 * divsum];
        for (i = 0; i < 256 * divsum; i++) {
            dv[i] = (i / divsum);
        }

        final int[][] stackIn = new int[div][3];
        final int radiusPlus = radiusIn + 1;
        int rinsum, ginsum, binsum;
        int routsum, goutsum, boutsum;

        int stackpointer;
        // Horizontal pass: blur each row into the r, g and b channel arrays
        for (y = 0; y < height; y++) {
            rsum = gsum = bsum = 0;
            rinsum = ginsum = binsum = 0;
            routsum = goutsum = boutsum = 0;

            // Seeds the window for x = 0: index max(i, 0) repeats the first pixel for the
            // positions left of the row, the centre and left entries go into the out sums and the
            // right ones into the in sums.
            for (i = -radiusIn; i <= radiusIn; i++) {
                p = pix[yi + Math.min(wm, Math.max(i, 0))];
                final int[] sir = stackIn[i + radiusIn];
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = (p & 0x0000ff);
                final int rbs = radiusPlus - Math.abs(i);
                rsum += sir[0] * rbs;
                gsum += sir[1] * rbs;
                bsum += sir[2] * rbs;
                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
            }
            stackpointer = radiusIn;

            for (x = 0; x < width; x++) {
                r[yi] = dv[rsum];
                g[yi] = dv[gsum];
                b[yi] = dv[bsum];
                // Sliding one step: subtracting the out sums drops one weight from the centre and
                // each left entry, then the oldest entry leaves the out sums and its slot takes
                // the pixel radius + 1 ahead.
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;

                final int[] sir = stackIn[(stackpointer - radiusIn + div) % div];

                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];

                // The clamped look-ahead index depends only on x, so it is computed on the first
                // row and reused for the others.
                if (y == 0) {
                    vmin[x] = Math.min(x + radiusPlus, wm);
                }
                p = pix[yw + vmin[x]];

                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = (p & 0x0000ff);

                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];

                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;

                // The new centre pixel moves from the in sums to the out sums, so the weights stay
                // a triangle centred on it.
                stackpointer = (stackpointer + 1) % div;
                final int[] centreSir = stackIn[stackpointer];

                routsum += centreSir[0];
                goutsum += centreSir[1];
                boutsum += centreSir[2];

                rinsum -= centreSir[0];
                ginsum -= centreSir[1];
                binsum -= centreSir[2];

                yi++;
            }
            yw += width;
        }

        // Vertical pass: blur each column and write the result back, keeping alpha
        for (x = 0; x < width; x++) {
            rsum = gsum = bsum = 0;
            rinsum = ginsum = binsum = 0;
            routsum = goutsum = boutsum = 0;
            // yp starts radius rows above the top; max(0, yp) repeats the top row, and yp stops
            // advancing once i reaches hm, so rows past the bottom repeat the last row.
            yp = -radiusIn * width;

            for (i = -radiusIn; i <= radiusIn; i++) {
                yi = Math.max(0, yp) + x;
                final int sir[] = stackIn[i + radiusIn];
                sir[0] = r[yi];
                sir[1] = g[yi];
                sir[2] = b[yi];
                final int rbs = radiusPlus - Math.abs(i);
                rsum += r[yi] * rbs;
                gsum += g[yi] * rbs;
                bsum += b[yi] * rbs;
                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
                if (i < hm) {
                    yp += width;
                }
            }
            yi = x;
            stackpointer = radiusIn;
            for (y = 0; y < height; y++) {
                // Alpha comes from pix, which the horizontal pass left untouched, and this pass
                // reads only r, g and b, so writing into pix does not disturb later reads.
                pix[yi] = (0xff000000 & pix[yi]) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;

                final int[] sir = stackIn[(stackpointer - radiusIn + div) % div];

                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];

                if (x == 0) {
                    // In this pass vmin holds a row offset, already multiplied by width.
                    vmin[y] = Math.min(y + radiusPlus, hm) * width;
                }
                p = x + vmin[y];

                sir[0] = r[p];
                sir[1] = g[p];
                sir[2] = b[p];

                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];

                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;

                stackpointer = (stackpointer + 1) % div;
                final int[] centreSir = stackIn[stackpointer];

                routsum += centreSir[0];
                goutsum += centreSir[1];
                boutsum += centreSir[2];

                rinsum -= centreSir[0];
                ginsum -= centreSir[1];
                binsum -= centreSir[2];

                yi += width;
            }
        }

        // Android's setPixels throws IllegalStateException on an immutable bitmap.
        bitmap.setPixels(pix, 0, width, 0, 0, width, height);

        return bitmap;
    }
}
