// Stand-in for ExoPlayer r1 com.google.android.exoplayer.audio.AudioCapabilitiesReceiver: reports audio output changes (HDMI plug).
package com.google.android.b.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public final class b_2 {

    public interface b_3 {
        void onAudioCapabilitiesChanged(a_2 audioCapabilities);
    }

    private final Context context;
    private final b_3 listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInitialStickyBroadcast()) {
                return;
            }
            a_2 newCapabilities = a_2.a(intent);
            if (!newCapabilities.equals(capabilities)) {
                capabilities = newCapabilities;
                listener.onAudioCapabilitiesChanged(newCapabilities);
            }
        }
    };
    private boolean registered;
    private a_2 capabilities;

    public b_2(Context context, b_3 listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * register; a second call keeps the one registration.
     */
    public a_2 a() {
        if (!registered) {
            registered = true;
            capabilities = a_2.a(context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG)));
        }
        return capabilities;
    }

    /**
     * unregister.
     */
    public void b() {
        if (registered) {
            registered = false;
            context.unregisterReceiver(receiver);
        }
    }
}
