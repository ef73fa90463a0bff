/*
 * Supplies the rate dialog's cancelable flag and its texts; each text comes from VerveUtils when
 * that value is non-empty and otherwise from a string resource.
 */
package com.garrotor.droid.lockerroom.v2.rateapp;

import android.content.Context;
import android.text.TextUtils;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

class RateAppDialogSettings {

    /**
     * Read by RateAppDialogFragment through isCancelable() and passed to setCancelable.
     */
    private static final boolean CANCELABLE = false;

    private static final int messageResId = R.string.rate_app_message;

    private static final int yesButtonResId = R.string.rate_app_yes_button;
    private static final int laterButtonResId = R.string.rate_app_later_button;
    private static final int noButtonResId = R.string.rate_app_no_button;

    static boolean isCancelable() {
        return CANCELABLE;
    }

    static String getMessage( Context context ){
        String text = VerveUtils.getRateAppMessage();

        // TextUtils.isEmpty is true for null and for a zero-length string, so either falls back to
        // the bundled resource; the three button getters below repeat this pattern.
        if ( TextUtils.isEmpty( text ) ) {
            text = context.getString( messageResId );
        }

        return text;
    }

    static String getYesText( Context context ) {
        String text = VerveUtils.getRateAppYesText();

        if ( TextUtils.isEmpty( text ) ) {
            text = context.getString( yesButtonResId );
        }

        return text;
    }

    static String getLaterText( Context context ) {
        String text = VerveUtils.getRateAppLaterText();

        if ( TextUtils.isEmpty( text ) ) {
            text = context.getString( laterButtonResId );
        }

        return text;

    }

    static String getNoText( Context context ) {
        String text = VerveUtils.getRateAppNoText();

        if ( TextUtils.isEmpty( text ) ) {
            text = context.getString( noButtonResId );
        }

        return text;
    }

}
