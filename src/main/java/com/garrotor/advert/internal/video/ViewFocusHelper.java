package com.garrotor.advert.internal.video;

import android.view.View;

/**
 * Focus handling of views taken out of full screen.
 */
class ViewFocusHelper {

    static void clearFocus(View view) {
        view.clearFocus();
        view.setFocusable(false);
    }
}
