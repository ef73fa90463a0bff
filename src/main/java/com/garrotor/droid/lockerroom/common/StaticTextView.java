package com.garrotor.droid.lockerroom.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssView;

/**
 * A {@link View} that is very similar to {@link android.widget.TextView}, but
 * doesn't support any text input.
 */
public class StaticTextView extends CssView {
    /**
     * Never null, because setText maps null to "", so length and equals need no checks.
     */
    private String text = "";
    private TextPaint paint;
    private StaticLayout layout;
    private boolean includeFontPadding = true;
    private int visibleLineCount;
    private boolean underlined;

    private int minLines;

    private int maxLines;

    public StaticTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.StaticTextView);

        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        String text = a.getString(R.styleable.StaticTextView_android_text);
        if (text != null) setText(text);

        // Defaults to 15 pixels, and to opaque black below, when the attribute is absent.
        int textSize = a.getDimensionPixelSize(R.styleable.StaticTextView_android_textSize, 15);
        setTextSize(textSize);

        int color = a.getInt(R.styleable.StaticTextView_android_textColor, 0xFF000000);
        setTextColor(color);

        setTextStyle(a.getInt(R.styleable.StaticTextView_android_textStyle, Typeface.NORMAL));
        setMinLines(a.getInt(R.styleable.StaticTextView_android_minLines, -1));
        setMaxLines(a.getInt(R.styleable.StaticTextView_android_maxLines, -1));
        setIncludeFontPadding(a.getBoolean(R.styleable.StaticTextView_android_includeFontPadding, true));

        a.recycle();

        setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setEnabled(host.isEnabled());
                // Gives accessibility services the text, since this is not a TextView.
                info.setText(StaticTextView.this.text);
            }
        });
    }

    /**
     * Returns the currently set text that is displayed in this view.
     *
     * @return The currently set text.
     */
    public String getText() {
        return text;
    }

    /**
     * Set the displayed text.
     *
     * @param text The text to display.
     */
    public void setText(String text) {
        if (text == null) text = "";
        // Unchanged text returns early, so no relayout is requested.
        if (text.equals(this.text)) return;
        this.text = text;

        // Invalidate the layout.
        layout = null;
        requestLayout();
        invalidate();
    }

    /**
     * Set the text size for text displayed on this control.
     *
     * @param textSize New text size in pixels.
     */
    public void setTextSize(float textSize) {
        paint.setTextSize(textSize);

        // Invalidate the layout.
        layout = null;
        requestLayout();
        invalidate();
    }

    /**
     * Set the text color for this control.
     *
     * @param color Color to use for displayed text.
     */
    public void setTextColor(int color) {
        paint.setColor(color);
    }

    public void setTextStyle(int style) {
        Typeface oldTf = paint.getTypeface();

        TextPaint p = paint;
        // Derives the style from the current family when there is one.
        Typeface tf = oldTf == null ? Typeface.defaultFromStyle(style)
                : Typeface.create(oldTf, style);

        p.setTypeface(tf);

        // now compute what (if anything) we need to do to
        // get the appearance right
        int need = style & ~(tf == null ? 0 : tf.getStyle());

        p.setFakeBoldText((need & Typeface.BOLD) != 0);
        p.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);

        // Invalidate the layout.
        requestLayout();
        invalidate();
    }

    /**
     * Sets the minimum text lines to display.
     *
     * @param minLines
     */
    public void setMinLines(int minLines) {
        this.minLines = minLines;
    }

    /**
     * Sets the maximum number of text lines to display.
     *
     * @param maxLines
     */
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public void setIncludeFontPadding(boolean includeFontPadding) {
        this.includeFontPadding = includeFontPadding;
    }

    public void setCustomTypeface(Typeface typeface) {
        paint.setTypeface(typeface);

        // Invalidate the layout.
        layout = null;
        requestLayout();
        invalidate();
    }

    /**
     * Builds the layout with the specified width, or returns the cached one.
     *
     * @param textAreaWidth
     */
    private StaticLayout buildLayout(int textAreaWidth) {
        // The cached layout is returned whatever width is passed, so it must be nulled whenever
        // text or width may change. setText and onMeasure do this.
        if (layout != null) return layout;

        layout = new StaticLayout(text, 0, text.length(), paint, textAreaWidth,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, includeFontPadding);

        return layout;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width;
        int height;

        // Compute view width.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            // Desired width is the whole text on one line plus padding. AT_MOST then caps it to
            // the parent's limit.
            width = (int) Layout.getDesiredWidth(text, paint) + getPaddingLeft() + getPaddingRight();
            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(MeasureSpec.getSize(widthMeasureSpec), width);
            }
        }

        // Compute height of this control.
        int lineHeight = paint.getFontMetricsInt(null);

        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // Build the layout with the current width.
            int textAreaWidth = width - getPaddingLeft() - getPaddingRight();
            StaticLayout layout = buildLayout(textAreaWidth);

            int maxHeight;
            if (heightMode == MeasureSpec.AT_MOST) {
                maxHeight = MeasureSpec.getSize(heightMeasureSpec);
            } else {
                maxHeight = Integer.MAX_VALUE;
            }

            // Only a positive maxLines limits height, so -1 means no limit. For example, maxLines
            // 2 on a 5-line layout uses the bottom of line index 1 plus padding.
            if (maxLines > 0 && layout.getLineCount() > maxLines) {
                int target = layout.getLineBottom(maxLines - 1);
                target += getPaddingBottom() + getPaddingTop();
                height = Math.min(target, maxHeight);
            } else {
                height = layout.getHeight() + getPaddingBottom() + getPaddingTop();
            }

            // Also caps the branch without maxLines to the AT_MOST size.
            height = Math.min(height, maxHeight);
        }

        // Compute the number of lines to display.
        if (lineHeight == 0) {
            visibleLineCount = 0;
        } else {
            // For example, a height of 100 with 10 top and 10 bottom padding and a lineHeight of
            // 20 gives 4 visible lines. The EXACTLY height path uses this too.
            visibleLineCount = (height - getPaddingBottom() - getPaddingTop()) / lineHeight;
        }

        // The layout built while measuring is dropped right after this, so onDraw rebuilds it
        // against the final getWidth().
        setMeasuredDimension(width, height);

        // Invalidate the layout.
        layout = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int textAreaWidth = getWidth() - getPaddingLeft() - getPaddingRight();

        Layout layout = buildLayout(textAreaWidth);

        int totalLineCount = layout.getLineCount();
        int lineCount = Math.min(visibleLineCount, totalLineCount);
        boolean ellipsize = totalLineCount > lineCount;

        CharSequence text = layout.getText();

        int y = getPaddingTop();
        int x = getPaddingLeft();
        int start, end, lineHeight;

        for (int i = 0; i < lineCount; i++) {
            start = layout.getLineStart(i);
            lineHeight = y + layout.getLineBounds(i, null);
            if (ellipsize && i + 1 == lineCount) {
                // The last visible line takes all remaining text through the final line.
                // TextUtils.ellipsize then cuts it to textAreaWidth with an ellipsis at the end.
                int lastLineEnd = layout.getLineEnd(totalLineCount - 1);
                CharSequence ellipsized = text.subSequence(start, lastLineEnd);
                CharSequence ellipsis = TextUtils.ellipsize(ellipsized, paint, textAreaWidth,
                        TextUtils.TruncateAt.END);

                StaticTextView.drawLine(canvas, ellipsis, 0, ellipsis.length(),
                        x, lineHeight, paint);
            } else {
                end = layout.getLineEnd(i);
                StaticTextView.drawLine(canvas, text, start, end, x, lineHeight, paint);
            }
        }
    }

    /**
     * Draws the requested line of text, skipping characters that are neither
     * spaces nor graphic.
     *
     * @param canvas The canvas to draw on.
     * @param text   The text to use.
     * @param start  Line start index in the text.
     * @param end    Line end index in the text.
     * @param x      The x to start drawing text at.
     * @param y      The y to start drawing text at.
     * @param paint  The paint to use.
     */
    private static void drawLine(Canvas canvas, CharSequence text, int start, int end,
                                 int x, int y, Paint paint) {
        // Splits the line at characters that are neither spaces nor graphic. The text between them
        // is drawn and those characters are skipped.
        int left = start;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (!Character.isSpaceChar(c) && !TextUtils.isGraphic(c)) {
                canvas.drawText(text, left, i, x, y, paint);
                // A skipped character at the very end leaves nothing more to draw.
                if (i + 1 == end) {
                    return;
                }
                x = (int) (x + paint.measureText(text, left, i));
                left = i + 1;
            }
        }

        canvas.drawText(text, left, end, x, y, paint);
    }

    public void setUnderlined(boolean underline) {
        paint.setUnderlineText(underline);
        underlined = underline;
    }

    public boolean isUnderlined() {
        return this.underlined;
    }
}
