/*
 * Gates calls into the Facebook SDK on VerveUtils.isFacebookLoggingActive: each static method does
 * nothing unless logging is active for the context, and otherwise initializes the SDK or reports
 * app activation or deactivation through AppEventsLogger.
 */
package com.garrotor.droid.lockerroom.v2.facebook;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

public class FacebookEventHelper {
    public static void initializeSdk(Context context){
        if(VerveUtils.isFacebookLoggingActive(context)) {
            // Skips sdkInitialize when the SDK already reports being initialized, so repeated
            // calls reach it only while it is uninitialized.
            if (FacebookSdk.isInitialized() == false) {
                FacebookSdk.sdkInitialize(context);
            }
        }
    }

    public static void sendActivateEvent(Context context){
        if(VerveUtils.isFacebookLoggingActive(context)) {
            AppEventsLogger.activateApp(context);
        }
    }

    public static void sendDeactivateEvent(Context context){
        if(VerveUtils.isFacebookLoggingActive(context)) {
            AppEventsLogger.deactivateApp(context);
        }
    }

}
