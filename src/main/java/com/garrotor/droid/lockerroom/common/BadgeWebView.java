/*
 * WebView whose every constructor passes the new instance to
 * VerveUtils.handleLollipopWebViewChanges right after the superclass constructor. Creating it from
 * code or by XML inflation therefore gets the same extra setup.
 */
package com.garrotor.droid.lockerroom.common;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.garrotor.droid.lockerroom.v2.VerveUtils;

public class BadgeWebView extends WebView {

	public BadgeWebView(Context context) {
		super(context);
        VerveUtils.handleLollipopWebViewChanges(this);
	}

	public BadgeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
        VerveUtils.handleLollipopWebViewChanges(this);
	}

	public BadgeWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        VerveUtils.handleLollipopWebViewChanges(this);
    }

}
