package com.evteno.android.util;

import com.evteno.android.c.EvteNoPrefs;

/**
 * The EvteNo settings under the name the store screens use.
 */
public class SubscriptionPrefs extends EvteNoPrefs {
}
