package com.garrotor.droid.lockerroom.common;

import android.content.Context;
import android.util.AttributeSet;

import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssTextView;

import java.util.Locale;

/**
 * CSS text view that shows its text in upper case.
 */
public class CapitalizedTextView extends CssTextView {

    public CapitalizedTextView(Context context) {
        super(context);
    }

    public CapitalizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CapitalizedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text == null ? null : text.toString().toUpperCase(Locale.getDefault()), type);
    }
}
