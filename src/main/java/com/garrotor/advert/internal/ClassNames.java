/*
 * Holds as string constants the fully qualified names of InterstitialAdActivity, SplashAdActivity,
 * AdReceiver and ExternalActivity, each read from its class literal so the strings stay in step
 * with the classes.
 */
package com.garrotor.advert.internal;

import com.garrotor.advert.InterstitialAdActivity;
import com.garrotor.advert.SplashAdActivity;
import com.garrotor.advert.internal.video.ExternalActivity;

public class ClassNames {

    public static final String primaryClassName = InterstitialAdActivity.class.getName();
    public static final String splashAdClassName = SplashAdActivity.class.getName();
    public static final String receiverClassName = AdReceiver.class.getName();
    public static final String dependencyClassName = ExternalActivity.class.getName();

}
