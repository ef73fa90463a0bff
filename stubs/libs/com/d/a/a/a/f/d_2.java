// Stand-in for IAS AVID's AvidDisplayAdSession (obfuscated com.d.a.a.a.f.d_2): keeps the ad view and the friendly obstructions registered with it until the session ends.
package com.d.a.a.a.f;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class d_2 {

    final h sessionContext;
    WeakReference<View> adView = new WeakReference<View>(null);
    final List<WeakReference<View>> friendlyObstructions = new ArrayList<WeakReference<View>>();
    boolean ended;

    d_2(h sessionContext) {
        this.sessionContext = sessionContext;
    }

    /** registerAdView */
    public void a(View view, Activity activity) {
        if (!ended) {
            adView = new WeakReference<View>(view);
        }
    }

    /** registerFriendlyObstruction */
    public void b(View view) {
        if (!ended && view != null) {
            friendlyObstructions.add(new WeakReference<View>(view));
        }
    }

    /** endSession */
    public void b() {
        ended = true;
        adView.clear();
        friendlyObstructions.clear();
    }
}
