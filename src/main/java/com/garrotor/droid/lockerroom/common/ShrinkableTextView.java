package com.garrotor.droid.lockerroom.common;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * TextView that supports auto adjusting of its size so that text could fit into view boundaries.
 */
public class ShrinkableTextView extends AppCompatTextView {

    /**
     * Smallest text size the view shrinks its text to.
     */
    public static final float MIN_TEXT_SIZE = 15;
    private static final String ELLIPSIS = "...";

    private boolean needsLayout = false;
    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingExtra = 0.0f;
    private float originalTextSize;

    public ShrinkableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        originalTextSize = getTextSize();
    }

    public ShrinkableTextView(Context context) {
        this(context, null);
    }

    public ShrinkableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        // Only sets a flag. The resize happens in onLayout, once the bounds are known.
        needsLayout = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            needsLayout = true;
        }
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        // getTextSize is in pixels whatever unit was passed, so originalTextSize is always in
        // pixels.
        originalTextSize = getTextSize();
        needsLayout = true;
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        originalTextSize = getTextSize();
        needsLayout = true;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        // Kept so the StaticLayout measurements use the same spacing the view draws with.
        lineSpacingMultiplier = mult;
        lineSpacingExtra = add;
        needsLayout = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // do this in layout to have dimensions
        if (changed || needsLayout) {
            // Compound padding covers drawables as well as padding, so these limits are the area
            // text can actually use.
            int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
            autoSizeText(widthLimit, heightLimit);
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Resizes current displayed text to fit in horizontal and vertical bounds.
     *
     * @param widthLimit available horizontal space for text.
     * @param heightLimit available vertical space for text.
     */
    private synchronized void autoSizeText(final int widthLimit, final int heightLimit) {
        CharSequence text = getText();

        // Do not resize if the view does not have dimensions or there is no text
        if (text == null || text.length() == 0 || heightLimit <= 0 || widthLimit <= 0 || originalTextSize == 0) {
            return;
        }

        if (getTransformationMethod() != null) {
            // Measures the transformed text so sizes match what is actually drawn.
            text = getTransformationMethod().getTransformation(text, this);
        }

        // Get the text view's paint object
        TextPaint textPaint = getPaint();
        float currentTextSize = originalTextSize;
        boolean heightFits = false;
        boolean widthFits = false;

        // Until either the height or the width fits or we reach our min text size, incrementally try smaller sizes
        while (!heightFits && !widthFits && currentTextSize >= MIN_TEXT_SIZE) {
            final int heightNeeded = measureHeight(text, textPaint, widthLimit, currentTextSize);
            final int widthNeeded = measureWidth(text, textPaint, widthLimit, currentTextSize);
            heightFits =  (heightNeeded < heightLimit);
            widthFits = (widthNeeded < widthLimit);
            if (!heightFits && !widthFits) {
                currentTextSize -= 1;
            }
        }

        // If nothing fits, the loop runs past MIN_TEXT_SIZE (for example 15 becomes 14), so the
        // size is clamped back up.
        if (currentTextSize < MIN_TEXT_SIZE) {
            currentTextSize = MIN_TEXT_SIZE;
        }

        final int textHeight = measureHeight(text, textPaint, widthLimit, currentTextSize);
        if (textHeight > heightLimit) {
            // fill in text that fits into current bounds
            final TextPaint paint = new TextPaint(textPaint);
            paint.setTextSize(currentTextSize);
            final StaticLayout layout = new StaticLayout(text, paint, widthLimit, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, false);
            if (layout.getLineCount() > 0) {
                // getLineForVertical returns the line crossing the bottom edge, and subtracting
                // one keeps only lines that end above it. A result of -1 means not even the first
                // line fits, so the text is cleared.
                int lastLine = layout.getLineForVertical(heightLimit) - 1;

                if (lastLine < 0) {
                    setText("");
                } else {
                    int start = layout.getLineStart(lastLine);
                    int end = layout.getLineEnd(lastLine);
                    float lineWidth = layout.getLineWidth(lastLine);
                    float ellipseWidth = paint.measureText(ELLIPSIS);

                    // Trim characters off until we have enough room to draw the ellipsis
                    while (widthLimit < lineWidth + ellipseWidth) {
                        lineWidth = paint.measureText(text.subSequence(start, --end + 1).toString());
                    }
                    // Keeps all earlier lines plus the trimmed last line. This calls setText,
                    // which sets needsLayout again.
                    setText(String.format("%s%s", text.subSequence(0, end), ELLIPSIS));
                }
            }
        }

        // Apply the chosen text size and line spacing, which also invalidates the layout
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
        // This call sets needsLayout. That is why the flag is
        // cleared only afterwards.
        setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
        // Must stay last, or the setText and setter calls above would schedule another resize.
        needsLayout = false;
    }

    /**
     * Returns the amount of vertical space required to fit given text with given paint.
     *
     * @param text to display in the text view.
     * @param textPaint to use for displaying text.
     * @param widthLimit available horizontal space for text.
     * @param textSize expected text size to measure height for.
     * @return the height in pixels.
     */
    private int measureHeight(final CharSequence text,
                                   final TextPaint textPaint,
                                   final int widthLimit,
                                   float textSize) {
        // Create static layout to measure height of text
        final TextPaint paint = new TextPaint(textPaint);
        paint.setTextSize(textSize);

        StaticLayout layout = new StaticLayout(text, paint, widthLimit, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
        return layout.getHeight();
    }

    /**
     * Estimates width of the text
     */
    private int measureWidth(final CharSequence text,
                             final TextPaint textPaint,
                             final int widthLimit,
                             float textSize) {
        // Create static layout to measure text width
        final TextPaint paint = new TextPaint(textPaint);
        paint.setTextSize(textSize);

        StaticLayout layout = new StaticLayout(text, paint, widthLimit, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
        return layout.getWidth();
    }
}
