/*
 * An image view that places its drawable according to a ScalingMode. CENTER, LEFT and RIGHT use a
 * translation matrix built here, while FIT_CENTER, FIT_XY and CENTER_CROP are passed to the
 * platform scale types. setScalingMode stores the mode and applies it, and setFrame and onLayout
 * apply it again so the placement follows size changes. Nothing is applied until a drawable is set
 * and the area inside the padding is non-zero in both width and height.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.cssviews;

import android.content.Context;
import android.graphics.Matrix;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.garrotor.droid.lockerroom.v2.flexibleui.ScalingMode;

@SuppressWarnings("unused")
public class CssScaleTypeImageView extends AppCompatImageView {

    /**
     * Null until setScalingMode receives a non-null mode. While it is null, applyScalingMode does
     * nothing and the view behaves as a plain image view.
     */
    private ScalingMode scalingMode = null;

    public CssScaleTypeImageView(final Context context) {
        super(context);
    }

    public CssScaleTypeImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CssScaleTypeImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A null argument is ignored, so once a mode is set it can be replaced but never cleared.
     */
    public void setScalingMode(@Nullable ScalingMode scalingModeValue) {
        if (scalingModeValue != null) {
            scalingMode = scalingModeValue;
            applyScalingMode();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after layout, so the matrix is computed from the final width and height.
        applyScalingMode();
    }

    @Override
    protected boolean setFrame(final int l, final int t, final int r, final int b) {
        applyScalingMode();
        return super.setFrame(l, t, r, b);
    }

    private void applyScalingMode() {
        if (scalingMode != null) {
            Matrix imageMatrix = getImageMatrix();
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

            // Returns early when there is no drawable or the padded content area has a zero side,
            // so the current scale type and matrix stay in place.
            if (getDrawable() != null && viewHeight != 0 && viewWidth != 0) {
                int drawableWidth = getDrawable().getBounds().width();
                int drawableHeight = getDrawable().getBounds().height();

                switch (scalingMode) {
                    case CENTER:
                    case LEFT:
                    case RIGHT:
                        // The MATRIX scale type makes the view draw with the matrix that is set
                        // below.
                        setScaleType(ScaleType.MATRIX);
                        imageMatrix = createScalingMatrix(drawableWidth, drawableHeight, viewWidth, viewHeight, scalingMode);
                        break;
                    case FIT_CENTER:
                        super.setScaleType(ScaleType.FIT_CENTER);
                        break;
                    case FIT_XY:
                        super.setScaleType(ScaleType.FIT_XY);
                        break;
                    case CENTER_CROP:
                        super.setScaleType(ScaleType.CENTER_CROP);
                        break;
                }

                setImageMatrix(imageMatrix);
            }
        }
    }

    /**
     * Builds a matrix that only translates, so the drawable is never scaled and one larger than
     * the view gets negative offsets and is clipped. For a 200x100 content area and a 100x50
     * drawable, CENTER gives (50, 25), LEFT gives (0, 25) and RIGHT gives (100, 25).
     */
    private Matrix createScalingMatrix(float drawableWidth, float drawableHeight, int viewWidth, int viewHeight, ScalingMode scalingMode) {
        Matrix matrix = new Matrix();
        float dx = 0;
        float dy = 0;

        switch (scalingMode) {
            case CENTER: {
                dx = (viewWidth - drawableWidth) * 0.5f;
                dy = (viewHeight - drawableHeight) * 0.5f;
            }
            break;
            case LEFT:
                dy = (viewHeight - drawableHeight) * 0.5f;
                break;
            case RIGHT:
                dx = viewWidth - drawableWidth;
                dy = (viewHeight - drawableHeight) * 0.5f;
                break;
        }

        matrix.postTranslate(dx, dy);
        return matrix;
    }
}
