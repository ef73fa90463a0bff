// Stand-in for IAS AVID's AvidAdSessionManager (obfuscated com.d.a.a.a.f.c_2): starts display and video sessions.
package com.d.a.a.a.f;

import android.content.Context;

public class c_2 {

    /** getVersion */
    public static String a() {
        return "3.6.0";
    }

    /** startAvidDisplayAdSession */
    public static d_2 a(Context context, h sessionContext) {
        return new d_2(sessionContext);
    }

    /** startAvidVideoAdSession */
    public static f_2 c(Context context, h sessionContext) {
        return new f_2(sessionContext);
    }
}
