/*
 * Draws plain text itself through a cached StaticLayout instead of a TextView. Setters change the
 * TextPaint or the text and drop the cached layout. onMeasure sizes the view from a layout and
 * works out how many whole lines fit, then clears the cache. onDraw rebuilds the layout at the
 * final inner width, draws only the lines that fit, and ellipsizes the last one when text is cut
 * off.
 */
package si.garratia.inuit.android.ui;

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
import android.view.Gravity;
import android.view.View;

import si.garratia.inuit.android.R;

public class StaticTextView2 extends View {

    /**
     * Cached layout for the current text and paint; null means buildLayout must rebuild it.
     */
    private StaticLayout layout;

    private String text = "";

    private TextPaint paint;

    /**
     * Number of whole lines that fit in the measured content height; set by onMeasure and used by
     * onDraw as the line limit.
     */
    private int visibleLines;

    /**
     * A value of zero or less means no line limit; it only affects measurement, and setting it
     * does not request a new layout.
     */
    private int maxLines;

    /**
     * Only CENTER and CENTER_HORIZONTAL change drawing; every other value draws lines flush left.
     */
    private int gravity;

    private boolean includeFontPadding;

    public StaticTextView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.includeFontPadding = true;
        this.paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        TypedArray styledAttributes =
                context.obtainStyledAttributes(attrs, R.styleable.StaticTextView);

        String text = styledAttributes.getString(R.styleable.StaticTextView_android_text);
        if (text != null) {
            setText(text);
        }

        setIncludeFontPadding(styledAttributes.getBoolean(R.styleable.StaticTextView_android_includeFontPadding, true));
        setTextSize(styledAttributes.getDimensionPixelSize(R.styleable.StaticTextView_android_textSize, 15));//todo remove hardcoded default
        setTextColor(styledAttributes.getInt(R.styleable.StaticTextView_android_textColor, 0xFF000000));//todo remove hardcoded default
        setTextStyle(styledAttributes.getInt(R.styleable.StaticTextView_android_textStyle, 0));
        setMaxLines(styledAttributes.getInt(R.styleable.StaticTextView_android_maxLines, -1));
        setGravity(styledAttributes.getLayoutDimension(R.styleable.StaticTextView_android_gravity, Gravity.LEFT));
        styledAttributes.recycle();
    }

    public String getText() {
        return text;
    }

    public void setCustomTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
    }

    public void setIncludeFontPadding(boolean includeFontPadding) {
        this.includeFontPadding = includeFontPadding;
    }

    private void setGravity(int gravity) {
        this.gravity = gravity;

    }

    /**
     * Set a new text. The view will be invalidated and a layout request will be performed.
     *
     * @param text Text
     */
    public void setText(String text) {
        // A null argument always passes this check and is stored as an empty string, so the cached
        // layout is dropped even when the text was already empty.
        if (text == null || !text.equals(this.text)) {
            this.text = text != null ? text : "";
            this.layout = null;
            requestLayout();
            invalidate();
        }
    }

    public void setTextSize(float size) {
        paint.setTextSize(size);
        this.layout = null;
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
    }

    public void setTextStyle(int style) {
        Typeface typeface = paint.getTypeface();
        typeface = typeface == null ? Typeface.defaultFromStyle(style)
                : Typeface.create(typeface, style);
        paint.setTypeface(typeface);

        int typefaceStyle = typeface != null ? typeface.getStyle() : 0;
        // need holds the requested style bits the typeface cannot supply, which are then faked:
        // for BOLD_ITALIC on a typeface reporting only BOLD, need is ITALIC, so the text is skewed
        // by -0.25 but not fake-bolded.
        int need = style & ~typefaceStyle;
        paint.setFakeBoldText((need & Typeface.BOLD) != 0);
        paint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
        requestLayout();
        invalidate();
    }

    public void setMaxLines(int lines) {
        maxLines = lines;
    }

    private StaticLayout buildLayout(int width) {
        // The cached layout is returned only when it was built at the width passed. onMeasure
        // clears it so the draw pass rebuilds it at the final width.
        if (layout != null && layout.getWidth() == width) {
            return layout;
        }

        // StaticLayout rejects negative widths, which occur when the padding is wider than the
        // view.
        if (width < 0) {
            width = 0;
        }

        layout = new StaticLayout(text, 0, text.length(), paint, width, Layout.Alignment
                .ALIGN_NORMAL, 1.0f, 0.0f, includeFontPadding);
        return layout;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int measuredWidth = 0;
        int widthMode = MeasureSpec.getMode(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            measuredWidth = MeasureSpec.getSize(widthSpec);
        } else {
            // Without an exact width the view asks for the whole text on one line: a desired width
            // of 180 with 10 px padding on each side gives 200, and an AT_MOST limit of 150 cuts
            // it to 150, so the text wraps at 130.
            measuredWidth = (int) Layout.getDesiredWidth(text, paint)
                    + getPaddingLeft() + getPaddingRight();
            if (widthMode == MeasureSpec.AT_MOST) {
                measuredWidth = Math.min(MeasureSpec.getSize(widthSpec), measuredWidth);
            }
        }


        int measuredHeight = 0;
        int lineHeight = paint.getFontMetricsInt(null);
        if (heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = MeasureSpec.getSize(heightSpec);
        } else {
            StaticLayout localLayout = buildLayout(measuredWidth
                    - getPaddingLeft() - getPaddingRight());

            measuredHeight = heightMode == MeasureSpec.AT_MOST ? MeasureSpec.getSize
                    (heightSpec) : Integer.MAX_VALUE;

            // With more lines than maxLines, the height is cut at the bottom of line maxLines - 1
            // (zero-based), so with maxLines 2 only the first two lines plus padding are measured.
            if (maxLines > 0 && localLayout.getLineCount() > maxLines) {
                measuredHeight = Math.min(localLayout.getLineBottom(maxLines - 1) +
                        getPaddingBottom()
                        + getPaddingTop(), measuredHeight);
            }

            measuredHeight = Math.min(measuredHeight, localLayout.getHeight()
                    + getPaddingBottom() + getPaddingTop());
        }

        // lineHeight is the font's recommended line spacing, and a zero value would make the
        // integer division below throw. With 100 px of content height and a line height of 20,
        // visibleLines is 5.
        if (lineHeight == 0) {
            visibleLines = 0;
        } else {
            visibleLines = (measuredHeight
                    - getPaddingBottom() - getPaddingTop()) / lineHeight;
        }

        setMeasuredDimension(measuredWidth, measuredHeight);

        layout = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();

        StaticLayout localLayout = buildLayout(width);

        int lineCount = localLayout.getLineCount();
        int visibleLines = Math.min(this.visibleLines, lineCount);
        // True when the layout has more lines than fit, in which case the last visible line
        // carries the rest of the text.
        boolean emptyEnding = lineCount > visibleLines;

        CharSequence text = localLayout.getText();

        int topPadding = getPaddingTop();
        int leftPadding = getPaddingLeft();

        for (int i = 0; i < visibleLines; i++) {
            int start = localLayout.getLineStart(i);
            // Returns the line's baseline; with the top padding added it is the draw y.
            int y = localLayout.getLineBounds(i, null) + topPadding;
            // The last visible line takes the text from its own start to the end of the whole
            // text, and TextUtils.ellipsize fits it to the width with an ellipsis at the end.
            if (emptyEnding && (i + 1) == visibleLines) {
                CharSequence str = TextUtils.ellipsize(
                        text.subSequence(start, localLayout.getLineEnd(lineCount - 1)), paint,
                        width, TextUtils.TruncateAt.END);
                drawTextLine(canvas, str, 0, str.length(), leftPadding,
                        y, gravity, width, paint);
            } else {
                drawTextLine(canvas, text, start, localLayout.getLineEnd
                        (i), leftPadding, y, gravity, width, paint);
            }
        }
    }

    /**
     * Draws one line at baseline y and centers it within width when gravity asks for centering.
     * Characters that are neither space nor graphic split the line. The run before each one is
     * drawn and the character itself is skipped, with x advancing by the measured width of each
     * drawn run.
     */
    private static void drawTextLine(Canvas canvas, CharSequence text, int lineStart, int lineEnd,
                                     int x, int y, int gravity, int width, Paint paint) {
        int leftToDraw = x;

        if (gravity == Gravity.CENTER_HORIZONTAL || gravity == Gravity.CENTER) {
            float bounds = paint.measureText(text, lineStart, lineEnd);
            leftToDraw = x + (int) ((width - bounds) / 2f);
        }

        int ttlWidth = leftToDraw;
        int pos = lineStart;
        for (int i = lineStart; i < lineEnd; i++) {
            char c = text.charAt(i);

            if (Character.isSpaceChar(c) || TextUtils.isGraphic(c)) {
                continue;
            }

            canvas.drawText(text, pos, i, ttlWidth, y, paint);

            if (i + 1 == lineEnd) {
                return;
            }

            ttlWidth += paint.measureText(text, pos, i);
            pos = i + 1;
        }

        canvas.drawText(text, pos, lineEnd, ttlWidth, y, paint);
    }
}
