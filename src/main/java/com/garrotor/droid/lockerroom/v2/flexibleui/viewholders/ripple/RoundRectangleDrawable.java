/*
 * Draws a rounded rectangle that fills its bounds, optionally outlined by a stroke with the same
 * corner radius. Fill color, stroke color and stroke width can change after construction, and each
 * setter asks the drawable to redraw.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.ripple;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundRectangleDrawable extends Drawable {

    /**
     * Half of the current stroke width, kept in step with strokePaint so that draw() can inset the
     * outline by it.
     */
    private float strokeHalfWidth;
    private float cornerRadius;
    private Paint fillPaint;
    private Paint strokePaint;

    public RoundRectangleDrawable(int fillColor, int strokeColor, float strokeWidth, float cornerRadius) {
        initialize(fillColor, strokeColor, strokeWidth, cornerRadius);
    }

    private void initialize(int fillColor, int strokeColor, float strokeWidth, float cornerRadius) {
        strokeHalfWidth = strokeWidth * 0.5f;
        this.cornerRadius = cornerRadius;

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // A fill color of 0, which is fully transparent, skips the fill pass entirely; the stroke
        // check below works the same way.
        if (fillPaint.getColor() != 0) {
            canvas.drawRoundRect(new RectF(bounds), cornerRadius, cornerRadius, fillPaint);
        }
        if (strokePaint.getColor() != 0) {
            // A stroke is centered on its path, so insetting by half the width keeps the whole
            // stroke inside the bounds. For example, width 4 on bounds 0..100 puts the path at
            // 2..98 and the painted stroke covers 0..100.
            RectF rectF = new RectF();
            rectF.left = bounds.left + strokeHalfWidth;
            rectF.top = bounds.top + strokeHalfWidth;
            rectF.right = bounds.right - strokeHalfWidth;
            rectF.bottom = bounds.bottom - strokeHalfWidth;
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, strokePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidateSelf();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidateSelf();
    }

    public void setStrokeWidth(float strokeWidth) {
        // The half width is recomputed here so the next draw() insets the outline by the new
        // width.
        strokeHalfWidth = strokeWidth * 0.5f;
        strokePaint.setStrokeWidth(strokeWidth);
        invalidateSelf();
    }

    public int getFillColor() {
        return fillPaint.getColor();
    }
}
