package com.garrotor.droid.lockerroom.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;
import com.garrotor.droid.lockerroom.v2.flexibleui.FontHelper;
import com.garrotor.droid.lockerroom.v2.flexibleui.FontStyle;
import com.garrotor.droid.lockerroom.v2.flexibleui.TextDecoration;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssView;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssViewHelper;

import java.util.Arrays;

/**
 * A view which draws a rotated badge with a text across one of its corners.
 * The position and slope of the badge are given by badgeX and badgeY.
 */
public class CornerBadgeView extends CssView {

    /**
     * Tag string for this view.
     */
    public static final String TAG = "CornerBadgeView";

    private static final int UNSET_VALUE = -1;

    // css values
    private double badgeX;
    private double badgeY;
    private int backgroundColor = UNSET_VALUE;
    private int textColor = UNSET_VALUE;
    private float textSize;

    // config values
    private int borderWidth;
    private int lineSpacing;
    private int minTextSize;

    // calculated values
    private int rectWidth;
    private int rectHeight;
    private float halfTextHeight;
    private float angle;
    private int textBoundsHeight;
    private double badgeLength;
    private Point offset;

    private Paint paint;
    private Typeface boldTypeface;
    private Rect textBounds;
    private Rect textArea;
    private Rect outerRect;
    private Rect innerRect;

    private String text;

    public CornerBadgeView(Context context) {
        super(context);
        init();
    }

    public CornerBadgeView(Context context, AttributeSet attributes) {
        super(context, attributes);
        init();
    }

    public CornerBadgeView(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        init();
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setColor(int color) {
        this.backgroundColor = color;
    }
    
    private void setTextColor(int color) {
    	this.textColor = color;
    }

    @Override
    public void storeDefaults() {

    }

    @Override
    public void applyCSSRules(CSSRules cssRules) {
        if (cssRules != null) {
            //store css values if any
            Point badgePosition = cssRules.getVrvBadge();
            if (badgePosition != null) {
                // Badge coordinates arrive in dip and are stored in pixels. onDraw uses them
                // directly as pixel distances from the anchor corner.
                badgeX = VerveUtils.pixFromDip(badgePosition.x, this.getContext());
                badgeY = VerveUtils.pixFromDip(badgePosition.y, this.getContext());
            }

            Integer backgroundColor = cssRules.getBackgroundColor();
            if (backgroundColor != null) {
                this.backgroundColor = backgroundColor;
            }

            Integer textColor = cssRules.getColor();
            if (textColor != null) {
                this.textColor = textColor;
            }

            Float textSize = cssRules.getFontSize();
            if (textSize != null) {
                // intValue truncates a fractional size before conversion, so 12.5 is treated as 12
                // dip.
                this.textSize = VerveUtils.pixFromDip(textSize.intValue(), this.getContext());
            }

            TextDecoration textDecoration = cssRules.getTextDecoration();
            if (textDecoration != null) {
                paint.setUnderlineText(textDecoration.getValue() == 8);
            }
            else {
                paint.setUnderlineText(false);
            }

            Typeface font = null;

            String fontName = cssRules.getFont();
            if(!TextUtils.isEmpty(fontName)) {
                // One FontHelper is created lazily and stored in CssViewHelper, so later views
                // reuse it.
                FontHelper fontHelper = CssViewHelper.getFontHelper();

                if (fontHelper == null) {
                    fontHelper = new FontHelper();
                    CssViewHelper.setFontHelper(fontHelper);
                }

                font = fontHelper.createFont(fontName, getContext());
            }
            else {

                // The font family is only consulted when no named font is given.
                String fontFamily = cssRules.getFontFamily();
                if (!TextUtils.isEmpty(fontFamily)) {
                    font = Typeface.create(fontFamily, Typeface.NORMAL);
                }
            }

            if (font != null) {
                paint.setTypeface(font);
            }

            FontStyle fontStyle = cssRules.getFontStyle();
            if (fontStyle != null) {
                // The style is layered on the font resolved above. When none was resolved,
                // Typeface.create applies it to the default typeface.
                Typeface typeface = Typeface.create(font, fontStyle.getValue());
                paint.setTypeface(typeface);
            }
        }
    }

    @Override
    public void applyDefaults() {

    }

    private void init() {
        offset = new Point(0, 0);

        // The defaults put the badge across the top-right corner: a negative X anchors it to the
        // right edge, and a positive Y keeps it at the top.
        badgeX = VerveUtils.pixFromDip(-50, this.getContext());
        badgeY = VerveUtils.pixFromDip(50, this.getContext());
        borderWidth = VerveUtils.pixFromDip(1, this.getContext());
        textSize = VerveUtils.pixFromDip(12, this.getContext());
        lineSpacing = VerveUtils.pixFromDip(4, this.getContext());
        minTextSize = VerveUtils.pixFromDip(8, this.getContext());

        backgroundColor = Color.RED;
        textColor = Color.WHITE;

        paint = new Paint();

        // Bold variant of the paint's default typeface, used for every draw.
        boldTypeface = Typeface.create(paint.getTypeface(), Typeface.BOLD);

        // these fields will be reused to eliminate unnecessary heap allocations
        textBounds = new Rect();
        textArea = new Rect();
        outerRect = new Rect();
        innerRect = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn for null or empty text.
        if (!TextUtils.isEmpty(this.text)) {
            int w = getWidth();
            int h = getHeight();

            // Each draw starts from a reset paint. The color and size set here, the CSS typeface
            // (or the bold default) and the CSS underline carry into drawBadge.
            Typeface cssTypeface = paint.getTypeface();
            boolean underline = paint.isUnderlineText();
            paint.reset();
            paint.setColor(backgroundColor);
            paint.setTextSize(textSize);
            paint.setTypeface(cssTypeface != null ? cssTypeface : boldTypeface);
            paint.setUnderlineText(underline);

            // Slope of the badge in degrees. With badgeX = -50 and badgeY = 50 this is atan(-1) =
            // -45. A zero badgeX gives an infinite ratio and so ±90.
            angle = (float) Math.toDegrees(Math.atan(badgeY / badgeX));
            paint.getTextBounds(this.text, 0, this.text.length(), this.textBounds);
            textBoundsHeight = textBounds.height();
            // Integer division: a text height of 15 gives 7, not 7.5.
            halfTextHeight = textBoundsHeight / 2;
            // Length of the badge vector plus one and a half text heights. Example: badgeX = -30,
            // badgeY = 40 and text height 14 give 50 + 7 * 3 = 71.
            badgeLength = Math.sqrt((badgeX * badgeX) + (badgeY * badgeY)) + halfTextHeight * 3;
            // The band height leaves room for two lines: height 14 gives round(35) + 14 = 49.
            rectHeight = (int) (Math.round(textBoundsHeight * 2.5) + halfTextHeight * 2);
            // The band is as long as the view's diagonal, so it reaches both edges at any angle. A
            // 300 by 400 view gives 500.
            rectWidth = (int) Math.sqrt(w * w + h * h);
            // A negative X anchors the badge to the right edge. A negative Y anchors it to the
            // bottom edge, less the band height.
            if (badgeX < 0) {
                offset.x = w;
            } else {
                offset.x = 0;
            }
            if (badgeY < 0) {
                offset.y = h - rectHeight;
            } else {
                offset.y = 0;
            }

            drawBadge(canvas);
        }
    }


    private void drawBadge(Canvas canvas) {
        // set up the badge border, background and text area
        outerRect.set(-rectWidth / 2, 0, rectWidth / 2, rectHeight);
        innerRect.set(outerRect);
        innerRect.top = innerRect.top + borderWidth;
        innerRect.bottom = innerRect.bottom - borderWidth;
        // Text is confined horizontally to the badge length, centered on the band, and vertically
        // to the area inside the border.
        textArea.set((int) -badgeLength / 2, innerRect.top, (int) badgeLength / 2, innerRect.bottom);

        // Moves the origin to the midpoint of the badge vector, measured from the anchor corner.
        // The band is drawn centered on that point.
        canvas.translate((int) (offset.x + badgeX / 2), (int) (offset.y + badgeY / 2));

        // The rotation is negated: the default slope of -45 degrees turns the band by +45.
        canvas.rotate(-this.angle);

        // Badges anchored at the bottom get an extra shift along the rotated axes: a third of the
        // badge length in the direction of badgeX, and a third of badgeY.
        if (badgeX > 0 && badgeY < 0) {
            canvas.translate((float) (badgeLength / 3), (float) (badgeY / 3));
        } else if (badgeX < 0 && badgeY < 0) {
            canvas.translate((float) (-(badgeLength / 3)), (float) (badgeY / 3));
        }

        // The border is drawn first, as a stroked outline of outerRect, then the background fill
        // inside it.
        float origStrokeWidth = paint.getStrokeWidth();
        paint.setStrokeWidth(borderWidth);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(outerRect, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(origStrokeWidth);
        canvas.drawRect(innerRect, paint);
        paint.setStyle(Paint.Style.STROKE);

        paint.setColor(textColor);
        // Shrinks from the configured size, one pixel per attempt.
        float size = this.textSize;
        boolean tooLong = false;
        if (!TextUtils.isEmpty(this.text)) {
            // shrink the text until it fits or the minimum text size is reached
            do {
                if (fitText(canvas, true)) {
                    break;
                }
                size--;
                paint.setTextSize(size);
                // The loop stops once size reaches minTextSize without testing that size. tooLong
                // then stays true, and the text is drawn at the minimum size with an ellipsis.
                tooLong = size <= minTextSize;
            } while (!tooLong);
            // This second pass draws at the size the loop settled on.
            fitText(canvas, false);

            // the text does not fully fit inside the text area
            if (tooLong) {
                // draw an ellipsis
                canvas.drawText("...", textArea.right - 4, textArea.bottom - halfTextHeight, paint);
            }
        }
    }

    /**
     * Attempts to display the text all in one line or in two lines. If the text is a single word that is too wide,
     * truncates the text.
     *
     * @param canvas The canvas to draw the text onto
     * @param onlyTestFit If true, only checks if the text fits and doesn't draw it, except for a single truncated word
     * @return True if the text fits, false otherwise
     */
    private boolean fitText(Canvas canvas, boolean onlyTestFit) {
        // if it fits all on one line
        if (fitsWidth(this.text)) {
            if (!onlyTestFit) {
                drawCenteredLine(canvas, this.text);
            }
            return true;
        } else { // try to fit it on two lines
            // Words are split on single spaces. Repeated spaces yield empty entries, which
            // joinWords turns back into spaces.
            String[] words = TextUtils.split(this.text, " ");

            // there is just one word, draw it on one single line
            if (words.length == 1) {
                // A single word is drawn even in test mode and always reports a fit, so the shrink
                // loop stops at the current size.
                String truncatedText = truncateText(this.text);
                drawCenteredLine(canvas, truncatedText);
                return true;
            }

            int startPosOfPrevLine = 0;
            int line = 0;
            int startPos = drawWords(words, startPosOfPrevLine, line, canvas, onlyTestFit);

            // startPos = -1 means drawing the first line failed, so the second line is not tried
            if (startPos > -1) {
                line++;
                // second line
                startPos = drawWords(words, startPos, line, canvas, onlyTestFit);
            }

            // startPos = -1 means the label doesn't fit inside the rectangle. It fits if it's either finished after the first or the second line.
            return (startPos != -1);
        }
    }

    private void drawCenteredLine(Canvas canvas, String text) {
        int tlen = text.length();
        float x = centerX(text);
        // The baseline sits half a text height below the area's vertical center. Integer division
        // drops odd halves.
        float y = textArea.top + textArea.height() / 2 + textBoundsHeight / 2;
        canvas.drawText(text, 0, tlen, x, y, paint);
    }

    /**
     * Calculates to correct X coordinate for the passed text, so it's horizontally centered in the textArea.
     */
    private float centerX(final String text) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Left edge of the centered text. Example: an area from -40 to 40 and a text width of 30
        // give -15.
        return textArea.left + textArea.width() / 2 - bounds.width() / 2;
    }

    /**
     * Checks if the text fits in the area set aside for drawing the text
     */
    private boolean fitsWidth(final String text) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width() <= textArea.width();
    }

    /**
     * Finds the longest run of words starting at firstWord that fits into the text area and, if onlyTestFit is
     * set to false, draws it on the given line.
     *
     * @param currentLine 0 if the caller tries to put the first line on the badge, 1 if it tries to put the second line on the badge
     * @return The index of the word following the drawn ones, or -1 if the words don't fit
     */
    private int drawWords(String[] words, int firstWord, int currentLine, Canvas canvas, boolean onlyTestFit) {
        int lastIndex = words.length - 1;
        // Tries the longest run first and drops one word at a time, so the first fit is the
        // greediest.
        for (int i = lastIndex; i >= 0; --i) {
            String text = joinWords(words, firstWord, i);
            if (fitsWidth(text)) {
                if (!onlyTestFit) {
                    int tlen = text.length();
                    float x = centerX(text);
                    float y = (float) textArea.top + textBoundsHeight + halfTextHeight + (textBoundsHeight * currentLine) + (lineSpacing * currentLine);
                    canvas.drawText(text, 0, tlen, x, y, paint);
                }
                switch (currentLine) {
                    // first line
                    case 0:
                        return i + 1;
                    // second line
                    case 1:
                        // The second line only counts if it reaches the last word. Otherwise a
                        // third line would be needed, and the text fails.
                        return (i + 1 == words.length) ? i + 1 : -1;
                }
            }
        }
        // Not even the first word of the run fits.
        return -1;
    }

    /**
     * Truncates text so it is visible in the area set aside for text
     */
    private String truncateText(final String text) {
        int lettersToTest = text.length();
        int requiredWidth = textArea.width();
        int actualWidth;

        Rect bounds = new Rect();
        // Drops one character at a time from the end. If no characters fit, the result is the
        // ellipsis alone.
        do {
            paint.getTextBounds(text, 0, lettersToTest, bounds);
            actualWidth = bounds.width();

            if (actualWidth <= requiredWidth) {
                break;
            }

            lettersToTest--;
        } while (lettersToTest > 0);

        return text.substring(0, lettersToTest) + "...";
    }

    /**
     * Merges a portion of a String[] to a single String. Adds spaces in between the concatenated words. The string won't start nor end with a space.
     *
     * @param firstIndex The first index to add to the new string
     * @param lastIndex  The last index to add to the new string (inclusive)
     */
    private String joinWords(String[] words, int firstIndex, int lastIndex) {
        // A firstIndex greater than lastIndex is allowed and yields an empty string. The second
        // line relies on this when the first line already took every word.
        if (words == null || firstIndex < 0 || lastIndex >= words.length) {
            throw new IllegalArgumentException("generateString, invalid argument, posFrom: " + firstIndex + ", posTo: " + lastIndex + ", arr: " + Arrays.toString(words));
        }

        // don't join at all, just return the single word
        if (firstIndex == lastIndex) {
            return words[firstIndex];
        }

        StringBuilder builder = new StringBuilder();

        for (int i = firstIndex; i <= lastIndex; i++) {
            String w = words[i];
            if (i > firstIndex) {
                builder.append(" ");
            }
            builder.append(w);
        }

        return builder.toString();
    }
}
