package com.h.paywall;

import android.app.Activity;

/** The popup activity MeteredPaywall starts by name in the listener's package; the test reads its intents. */
public class TaMeteredPaywallPopups extends Activity {
}
