/*
 * Enumerates pressure center kinds, each with a case-insensitive pattern for parsing source
 * strings, a one-letter label and a colour resource. initPaint applies the common text style, with
 * every pixel dimension multiplied by the bitmap-to-screen factor. LOW and HIGH then add their
 * colour, while NONE keeps the base paint without a type colour. getPressureCenterTypeForStr maps
 * a string to the first matching type, falling back to NONE.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.belronor.android.framework.R;

public enum PressureCenterType {
	LOW("(?i)(low)", "L", R.color.pressure_center_low_type_color) {
		@Override
		public void initPaint(Paint textPaint, double bitmapToScreenPixelsScaleFactor, Context context) {
			super.initPaint(textPaint, bitmapToScreenPixelsScaleFactor, context);
			textPaint.setColor(ContextCompat.getColor(context, getColorResId()));
		}
		
	},
	HIGH("(?i)(high)", "H", R.color.pressure_center_high_type_color) {
		@Override
		public void initPaint(Paint textPaint, double bitmapToScreenPixelsScaleFactor, Context context) {
			super.initPaint(textPaint, bitmapToScreenPixelsScaleFactor, context);
			textPaint.setColor(ContextCompat.getColor(context, getColorResId()));
		}
	},
	/**
	 * NONE carries no pattern, no label and colour -1; it is the fallback type and is skipped when
	 * parsing.
	 */
	NONE(null, null, -1);
	
	private final String mStrPtrn;
	private final int mColorResId;
	private final String mText;
	
	private PressureCenterType(String pressureCenterTypeStrPtrn, String text, int colorResId) {
		mStrPtrn = pressureCenterTypeStrPtrn;
		mColorResId = colorResId;
		mText = text;
	}
	
	public int getColorResId() {
		return mColorResId;
	}
	
	public String getText() {
		return mText;
	}
	
	private static float applyScaleFactor(double scaleFactor, float valueToApplyScaleFactor) {
		return (float)(valueToApplyScaleFactor * scaleFactor);
	}
	
	/**
	 * Each resource size is scaled before use; for example, a 20-pixel text size with a factor of
	 * 1.5 becomes 30. The same shadow delta is used for both x and y, so the shadow falls
	 * diagonally.
	 */
	void initPaint(Paint textPaint, double bitmapToScreenPixelsScaleFactor, Context context) {
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		
		Resources resources = context.getResources();
		
		final int textShadowDelta = resources.getDimensionPixelSize(R.dimen.pressure_center_overlay_text_shadow_delta);
		final int textShadowRadius = resources.getDimensionPixelSize(R.dimen.pressure_center_overlay_text_shadow_radius);
		final int textShadowColor = ContextCompat.getColor(context, R.color.pressure_center_overlay_text_shadow_color);
		
		textPaint.setTextSize(applyScaleFactor(bitmapToScreenPixelsScaleFactor, 
				resources.getDimensionPixelSize(R.dimen.pressure_center_overlay_text_size)));
		textPaint.setShadowLayer(
				applyScaleFactor(bitmapToScreenPixelsScaleFactor, textShadowRadius), 
				applyScaleFactor(bitmapToScreenPixelsScaleFactor, textShadowDelta),
				applyScaleFactor(bitmapToScreenPixelsScaleFactor, textShadowDelta),
				textShadowColor
			);
		
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
	}
	
	/**
	 * String.matches needs the whole string to fit the pattern: "LOW" or "High" map to a type,
	 * while "low pressure" yields NONE. Null or empty input returns NONE without looping. NONE is
	 * excluded because matching against its null pattern would throw.
	 */
	public static PressureCenterType getPressureCenterTypeForStr(String pressureCenterTypeStr) {
		PressureCenterType result = NONE;
		if(!TextUtils.isEmpty(pressureCenterTypeStr)) {
			for(PressureCenterType cur : PressureCenterType.values()) {
				if(NONE != cur && pressureCenterTypeStr.matches(cur.mStrPtrn)) {
					result = cur;
					break;
				}
			}
		}
		return result;
	}
	
}
