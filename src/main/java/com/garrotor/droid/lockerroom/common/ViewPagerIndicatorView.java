/*
 * Shows which page of a pager is current, either as a row of circles or, when the circles would
 * not fit, as a text label. initialize must be called first: it sets the background, picks one of
 * the two forms from the item count and the given width, and adds the children. selectIndicator
 * then updates the label text or resizes and recolors the circles. Each circle is an inner view
 * that always measures to the large diameter and draws a smaller or larger filled circle inside
 * that box, in colors that configuration can override.
 */
package com.garrotor.droid.lockerroom.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSElement;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssTextView;

import java.util.Locale;

public class ViewPagerIndicatorView extends LinearLayout {

	/**
	 * Right margin between neighbouring circles, also counted into each item's width in the fit
	 * test.
	 */
	private static final int SPACING_DIP = 8;
	
	private class IndicatorCircleView extends View {
		
		private static final int SMALL_DIAMETER_DIP = 8;
		private static final int LARGE_DIAMETER_DIP = 10;

		/**
		 * radius is half the large diameter and fixes the circle's center; only diameter changes
		 * with selection, so the drawn size changes while the box stays the same.
		 */
		int diameter;
		int radius;
		private int largeDiameterPx;
		private int smallDiameterPx;
		/**
		 * Fallback colors, both fully transparent because the alpha byte is zero; initialize and
		 * any configured colors replace them.
		 */
		private int selectedColor = 0x00000000;
		private int unselectedColor = 0x00FFFFFF;
		Paint paint;
		
		public IndicatorCircleView(Context context) {
			super(context);
			computeSizes(context);
			applyState(false);
		}

		public IndicatorCircleView(Context context, AttributeSet attrs) {
			super(context, attrs);
			computeSizes(context);
			applyState(false);
		}
		
		/**
		 * The colors passed in here are still replaced in refreshColors wherever the flexible UI
		 * handler returns a configured color.
		 */
		public void initialize(int unselectedColor, int selectedColor) {
			this.unselectedColor = unselectedColor;
			this.selectedColor = selectedColor;
			refreshColors();
		}

		private void refreshColors() {
			// Configured colors take priority and are fetched again on every state change; a null
			// result keeps the color already held.
			Integer selectedColor = VerveApplication.getInstance().getFlexibleUiHandler()
				.getMediaPagingSelectedColor(getContext().getApplicationContext());
			if (selectedColor != null) {
				this.selectedColor = selectedColor;
			}
			Integer unselectedColor = VerveApplication.getInstance().getFlexibleUiHandler()
				.getMediaPagingUnselectedColor(getContext().getApplicationContext());
			if (unselectedColor != null) {
				this.unselectedColor = unselectedColor;
			}			
		}
		
		private void computeSizes(Context context) {
			largeDiameterPx = VerveUtils.pixFromDip(LARGE_DIAMETER_DIP, context);
			smallDiameterPx = VerveUtils.pixFromDip(SMALL_DIAMETER_DIP, context);
			// Fixes the center for both sizes. For example, a large diameter of 20px gives a
			// radius of 10px, so an unselected 16px circle spans pixels 2 to 18, centered in the
			// 20px box.
			radius = largeDiameterPx/2;
		}

		@Override
	    public void setSelected(boolean selected) {
	        applyState(selected);
	    }
		
		private void applyState(boolean selected){
			refreshColors();
			// The Paint is created once and reused across later state changes.
			if (paint==null) {
				paint = new Paint();
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setAntiAlias(true);
			}
			
			if (selected) {
				diameter = largeDiameterPx;
				paint.setColor(selectedColor);
			} else {
				diameter = smallDiameterPx;
				paint.setColor(unselectedColor);
			}
			// requestLayout and invalidate trigger a redraw at the new size, although the measured
			// size never changes.
			requestLayout();
			invalidate();
		}
		
	    @Override
	    protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);
	        //round, so center of canvas = radius
	        canvas.drawCircle(radius, radius, diameter/2, paint);
	    }
	    
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    	//maximum dimensions
	    	setMeasuredDimension(largeDiameterPx, largeDiameterPx);
	    }
	}
	
	private int itemCount;
	private CssTextView pageLabel;
	private int spacingPx;
	
	public ViewPagerIndicatorView(Context context) {
		super(context);
	}

	public ViewPagerIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run before selectIndicator, which relies on itemCount and on the children added here.
	 */
	public void initialize(Context context, int itemCount, int preAllocatedWidth, int initPosition) {
		setGravity(Gravity.CENTER);
		this.itemCount = itemCount;
		int backgroundColor = ContextCompat.getColor(context, R.color.appv3_article_media_indicator_background);
		Integer configBackgroundColor = VerveApplication.getInstance().getFlexibleUiHandler().getMediaPagingBackgroundColor(context.getApplicationContext());
		
		// A configured background color wins over the resource color.
		this.setBackgroundColor(configBackgroundColor!=null ? configBackgroundColor : backgroundColor);

		spacingPx = VerveUtils.pixFromDip(SPACING_DIP, context);
		int largeDiameterPx = VerveUtils.pixFromDip(IndicatorCircleView.LARGE_DIAMETER_DIP, context);
		int maxItemWidth = largeDiameterPx+spacingPx;
		
		// Allows 80% of the width plus one large diameter, since the last circle carries no
		// spacing. Example: width 500px, diameter 20px and spacing 16px give 420 / 36 = 11.67,
		// truncated to 11, so 12 or more items switch to the label.
		float maxAllowedWidth = (0.8f*preAllocatedWidth)+largeDiameterPx;
		//test if all items fit into the available width as circles
		boolean overflow = itemCount>(int)(maxAllowedWidth/maxItemWidth);
		if (overflow) {
			//use a text label
			addPageLabel(context);
		} else {
			//use circles
			addCircles(context, initPosition);
		}
		requestLayout();
		invalidate();
	}
	
	private void addPageLabel(Context context) {
		pageLabel = new CssTextView(context);
		// The resource text size, gravity and color are set before the configured CSS rules are
		// applied.
		pageLabel.setElement(CSSElement.createWithClass("label", "paging"));
		pageLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.details_media_items_indicator_font_size));
		pageLabel.setGravity(Gravity.CENTER);
		pageLabel.setTextColor(ContextCompat.getColor(context, R.color.appv3_article_media_indicator_text_color));
		pageLabel.applyCSSRules(VerveApplication.getInstance().getFlexibleUiHandler().getMediaPagingTextRules(context.getApplicationContext()));
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		addView(pageLabel, params);
	}
	
	private void addCircles(Context context, int initPosition) {
		for (int i=0; i<itemCount; i++) {
			//each circle gets its own params so the last one has no right margin
			LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			IndicatorCircleView itemView = new IndicatorCircleView(context);
			itemView.initialize(
					ContextCompat.getColor(context, R.color.appv3_article_media_indicator_unselected_color), 
					ContextCompat.getColor(context, R.color.appv3_article_media_indicator_selected_color));
			// Only the circle at initPosition starts selected; a position outside 0 to itemCount -
			// 1 leaves every circle small.
			itemView.setSelected(i==initPosition);
			if (i<(itemCount-1)) {
				params.rightMargin = spacingPx;
			}
			addView(itemView, params);				
		}
	}
	
	public void selectIndicator(int pos) {
		// Only the upper bound is checked; a negative pos shows a label number of 0 or less, or
		// leaves no circle selected.
		if (pos>=itemCount) {
			throw new IndexOutOfBoundsException("ViewPager Indicator");
		}
		if (pageLabel!=null) {
			// Positions are zero-based, so pos 0 with 5 items reads "1 of 5"; Locale.US keeps the
			// digits ASCII.
			pageLabel.setText(String.format(Locale.US, "%d of %d", pos+1, itemCount));
		} else {
			selectCircle(pos);
		}
	}
	
	/**
	 * The cast holds because in circle mode every child was added by addCircles.
	 */
	private void selectCircle(int pos) {
		int count = getChildCount();
		for (int i=0; i<count; i++) {
			((IndicatorCircleView) getChildAt(i)).setSelected(i==pos);
		}
	}
	
}
