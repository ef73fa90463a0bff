// Stand-in for IAS AVID's AvidVideoAdSession (obfuscated com.d.a.a.a.f.f_2): keeps the video view and the playback events until the session ends.
package com.d.a.a.a.f;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

public class f_2 {

    final h sessionContext;
    final e_2 playbackListener = new e_2();
    WeakReference<View> adView = new WeakReference<View>(null);
    boolean ended;

    f_2(h sessionContext) {
        this.sessionContext = sessionContext;
    }

    /** registerAdView */
    public void a(View view, Activity activity) {
        if (!ended) {
            adView = new WeakReference<View>(view);
        }
    }

    /** endSession */
    public void b() {
        ended = true;
        adView.clear();
    }

    /** getAvidVideoPlaybackListener */
    public e_2 d() {
        return playbackListener;
    }
}
