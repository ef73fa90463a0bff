// Stand-in for IAS AVID's AvidVideoPlaybackListener (obfuscated com.d.a.a.a.f.e_2): records the playback events of a video session.
package com.d.a.a.a.f;

import java.util.ArrayList;
import java.util.List;

public class e_2 {

    final List<String> events = new ArrayList<String>();

    /** recordEvent */
    public void a(String event) {
        events.add(event);
    }
}
