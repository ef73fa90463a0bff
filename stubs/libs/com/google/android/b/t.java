// Stand-in for ExoPlayer r1 com.google.android.exoplayer.MediaCodecTrackRenderer.
package com.google.android.b;

import android.os.Handler;

public abstract class t extends ac {

    /**
     * DecoderInitializationException: a mime type, b secure decoder required, c decoder name.
     */
    public static class a_2 extends Exception {
        public final String a;
        public final boolean b;
        public final String c;

        public a_2(String mimeType, boolean secureDecoderRequired, String decoderName, Throwable cause) {
            super("Decoder init failed: " + decoderName + ", " + mimeType, cause);
            a = mimeType;
            b = secureDecoderRequired;
            c = decoderName;
        }
    }

    public interface EventListener {
    }

    protected final Handler eventHandler;

    protected t(SampleSource source, s mediaCodecSelector, Handler eventHandler) {
        super(source);
        this.eventHandler = eventHandler;
    }
}
