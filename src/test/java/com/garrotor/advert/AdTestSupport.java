package com.garrotor.advert;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Field;

import java.util.concurrent.Callable;

final class AdTestSupport {

    private AdTestSupport() {
    }

    /** Initializes the SDK afresh for the test's application, as VerveApplication does at start. */
    static void initSdk(Application app, String partnerKeyword) throws Exception {
        Field instance = VerveAdSDK.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        VerveAdSDK.initialize(app, partnerKeyword);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the time is up. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.call());
    }
}
