/*
 * Base activity that holds the shared intent extra keys; on each resume it records this activity's
 * hash code with the application singleton as the last foreground activity.
 */
package com.evteno.android.activities;

import android.app.Activity;

import com.garrotor.droid.lockerroom.v2.VerveApplication;

public class BaseActivity extends Activity {
	public static String EXTRA_PRODUCT_ID = "productID";
	public static String EXTRA_CONTENT_ID = "contentID";
	public static String EXTRA_ACCESS_STATUS = "accessStatus";

    @Override
    protected void onResume() {
        super.onResume();
        VerveApplication.getInstance().setLastActivityInForegroundHash(this.hashCode());

    }

}
