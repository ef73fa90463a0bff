/*
 * Places the bitmap inside its bounds according to a ScalingMode by building a Matrix each time
 * the bounds change. onBoundsChange picks the mode and fills the shared matrix field, directly or
 * through one of two helpers. draw only reads that field, so the default BitmapDrawable drawing is
 * used until a matrix exists.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.cssviews;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;

import com.garrotor.droid.lockerroom.v2.flexibleui.ScalingMode;

class BackgroundBitmapDrawable extends BitmapDrawable {
    /**
     * Kept as CENTER when the constructor receives null.
     */
    private ScalingMode scalingMode = ScalingMode.CENTER;
    /**
     * Stays null until onBoundsChange builds one; draw uses it to choose between matrix drawing
     * and the default drawing.
     */
    private Matrix matrix;

    BackgroundBitmapDrawable(Resources res, Bitmap bitmap, @Nullable ScalingMode scalingMode) {
        super(res, bitmap);
        if (scalingMode != null) {
            this.scalingMode = scalingMode;
        }
        matrix = null;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (scalingMode == null) {
            super.onBoundsChange(bounds);
            return;
        }

        final Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            super.onBoundsChange(bounds);
            return;
        }

        // A fresh identity matrix each time, so the postTranslate calls in the helpers start from
        // zero offset rather than adding to the previous layout.
        matrix = new Matrix();
        RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        float bitmapWidth = bitmapRect.width();
        float bitmapHeight = bitmapRect.height();

        int boundsWidth = bounds.width();
        int boundsHeight = bounds.height();

        switch (scalingMode) {
            // Scales each axis separately, so the aspect ratio can change: a 200x100 bitmap in
            // 300x300 bounds gets 1.5 across and 3 down.
            case FIT_XY:
                //The easiest scaling method, just fill the whole space
                matrix.setScale((float)boundsWidth / bitmapWidth, (float)boundsHeight / bitmapHeight);
                break;
            case CENTER:
            case LEFT:
            case RIGHT:
            case CENTER_CROP:
                applyAlignedMatrix(bitmapWidth, bitmapHeight, boundsWidth, boundsHeight, scalingMode);
                break;
            case FIT_CENTER:
                applyFitCenterMatrix(bitmapWidth, bitmapHeight, boundsWidth, boundsHeight);
                break;
        }
    }

    private void applyFitCenterMatrix(float bitmapWidth, float bitmapHeight, int boundsWidth, int boundsHeight) {
        //Scale the image so it fits entirely and center it in the bounds
        float scale;
        // Cross-multiplied aspect test: when the bounds are relatively taller than the bitmap, the
        // width limits the scale. For 200x100 in 300x300, 60000 > 30000, so scale is 1.5, the
        // image is 300x150, dx is 0 and dy is 75.
        if (boundsHeight * bitmapWidth > boundsWidth * bitmapHeight) {
            scale = (float)boundsWidth / bitmapWidth;
        } else {
            scale = (float)boundsHeight / bitmapHeight;
        }

        float dx = (boundsWidth - bitmapWidth * scale) * 0.5f;
        float dy = (boundsHeight - bitmapHeight * scale) * 0.5f;

        //Apply the matrix to the scale and position
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
    }

    private void applyAlignedMatrix(float bitmapWidth, float bitmapHeight, int boundsWidth, int boundsHeight, ScalingMode scalingMode) {
        float scale;
        //Scale the image so that it covers the bounds (used for center crop only)
        if (boundsHeight * bitmapWidth > boundsWidth * bitmapHeight) {
            scale = (float)boundsHeight / bitmapHeight;
        } else {
            scale = (float)boundsWidth / bitmapWidth;
        }

        float dx = 0;
        float dy = 0;

        switch (scalingMode) {
            // These three modes leave the bitmap unscaled and only move it: 200x100 in 300x300
            // gives offsets (50, 100) for CENTER, (0, 100) for LEFT and (100, 100) for RIGHT.
            // Bounds smaller than the bitmap give negative offsets.
            case CENTER:
                dx = (boundsWidth - bitmapWidth) * 0.5f;
                dy = (boundsHeight - bitmapHeight) * 0.5f;
                break;
            case LEFT:
                dy = (boundsHeight - bitmapHeight) * 0.5f;
                break;
            case RIGHT:
                dx = boundsWidth - bitmapWidth;
                dy = (boundsHeight - bitmapHeight) * 0.5f;
                break;
            case CENTER_CROP:
                matrix.setScale(scale, scale);
                dy = (boundsHeight - bitmapHeight * scale) * 0.5f;
                dx = (boundsWidth - bitmapWidth * scale) * 0.5f;
                break;
        }

        matrix.postTranslate(dx, dy);
    }

    @Override
    public void draw(Canvas canvas) {
        if (matrix != null) {
            canvas.drawBitmap(getBitmap(), matrix, null);
        } else {
            super.draw(canvas);
        }
    }
}
