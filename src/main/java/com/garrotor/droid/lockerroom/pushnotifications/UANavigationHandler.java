/*
 * Opens the rich-push inbox when NavigationActivity was launched with a rich-push message id. The
 * launch is put off until onResume, and the pending flag is saved with the instance state so it
 * survives recreation of the activity.
 */
package com.garrotor.droid.lockerroom.pushnotifications;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.garrotor.droid.lockerroom.pushnotifications.richpush.RichPushInboxActivity;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

@Keep
class UANavigationHandler extends PushNavigationHandler {
    /**
     * True while an inbox launch is pending; set from the launch intent or from saved state, and
     * cleared by the onResume that acts on it.
     */
    private boolean openRichPushNotification;

    UANavigationHandler() {
    }

    @Override
    public void onSavedInstanceState(Bundle outState) {
        outState.putBoolean("NavigationActivity.OpenRichPushNotification", this.openRichPushNotification);
    }

    @Override
    public void onResume(NavigationActivity activity) {
        // The flag is cleared before the launch, so a later resume does not open the inbox again.
        if (this.openRichPushNotification) {
            this.openRichPushNotification = false;
            String richPushId = activity.getIntent().getStringExtra("NotificationRoutingActivity.RichPushMessageId");
            activity.startActivity(RichPushInboxActivity.createIntent(activity, richPushId));
        }
    }

    @Override
    public void handleBundleOnCreate(NavigationActivity activity, Bundle savedInstanceState) {
        // With saved state only the saved flag counts and the intent is not checked again, so a
        // launch that already happened before recreation is not repeated.
        if (savedInstanceState != null) {
            this.openRichPushNotification = savedInstanceState.getBoolean("NavigationActivity.OpenRichPushNotification");
            return;
        }
        if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("NotificationRoutingActivity.RichPushMessageId"))) {
            this.openRichPushNotification = true;
        }
    }

    @Override
    public Intent createInboxIntent() {
        // Opens the inbox without selecting a particular message.
        return RichPushInboxActivity.createIntent(VerveApplication.getInstance(), null);
    }
}
