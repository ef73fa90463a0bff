/*
 * Draws a short text badge centred on the seek bar thumb, on top of whatever the parent seek bar
 * draws. The thumb drawable is captured in the setThumb override so that onDraw can read its
 * current bounds. The text colour and size come from the ControllableSeekBarWithBadge XML
 * attributes, and fall back to resource defaults. setBadgeText stores the text and schedules a
 * redraw, and null or empty text draws nothing.
 */
package com.belronor.android.framework.utils.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.belronor.android.framework.R;

/**
 * Extends the ControllableSeekbar with a badge on the thumb.
 */
public class ControllableSeekBarWithBadge extends ControllableSeekBar {
  /**
   * Holds whichever drawable was last passed to setThumb. onDraw reads its bounds to place the
   * badge.
   */
  private Drawable mInternalThumb;
  private String mBadgeText;
  /**
   * Field initializers run after the super constructor and before the constructor body. These
   * resource defaults are what initFromAttributes falls back to.
   */
  private int mDefaultTextColor = ContextCompat.getColor(getContext(), R.color.controllable_seek_bar_with_badge_text_color);
  private float mDefaultTextSize = getContext().getResources().getDimension(R.dimen.controllable_seek_bar_with_badge_text_size);
  private final Rect mBadgeBounds = new Rect();
  private final Paint mBadgeTextPaint;

  public ControllableSeekBarWithBadge(final Context aContext, final AttributeSet attrs) {
    super(aContext, attrs);

    // Runs before the paint is set up, because the paint takes its colour and size from the values
    // this call may replace.
    initFromAttributes(aContext, attrs);

    mBadgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mBadgeTextPaint.setTextAlign(Paint.Align.CENTER);
    mBadgeTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    mBadgeTextPaint.setColor(mDefaultTextColor);
    mBadgeTextPaint.setTextSize(mDefaultTextSize);
  }

  private void initFromAttributes(Context aContext, AttributeSet attrs) {
    // Zero for both the default style attribute and the default style resource, so only the given
    // attrs and the theme supply values. recycle releases the array once both values are read.
    TypedArray sliderAtrribs = aContext.obtainStyledAttributes(attrs, R.styleable.ControllableSeekBarWithBadge, 0, 0);
    mDefaultTextColor = sliderAtrribs.getColor(R.styleable.ControllableSeekBarWithBadge_thumbBadgeTextColor, mDefaultTextColor);
    mDefaultTextSize = sliderAtrribs.getDimension(R.styleable.ControllableSeekBarWithBadge_thumbBadgeTextSize, mDefaultTextSize);
    sliderAtrribs.recycle();
  }

  @Override
  protected synchronized void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (mBadgeText == null || mBadgeText.length() == 0) {
      return;
    }

    canvas.save();

    mInternalThumb.copyBounds(mBadgeBounds);
    // Give room for the thumb padding.
    int x = (mBadgeBounds.right - mBadgeBounds.left) / 2 + mBadgeBounds.left + getPaddingLeft() - getThumbOffset();
    // The text baseline sits 4 pixels above the bottom edge of the thumb.
    int y = mBadgeBounds.bottom - 4;

    canvas.drawText(mBadgeText, x, y, mBadgeTextPaint);

    canvas.restore();
  }

  public void setBadgeText(final String badge) {
    mBadgeText = badge;
    invalidate();
  }

  @Override
  public void setThumb(final Drawable thumb) {
    // Kept before the super call so onDraw always sees the same drawable the seek bar uses.
    mInternalThumb = thumb;
    super.setThumb(thumb);
  }
}
