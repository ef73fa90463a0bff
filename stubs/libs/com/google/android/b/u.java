// Stand-in for ExoPlayer r1 com.google.android.exoplayer.MediaCodecUtil (b_2 = DecoderQueryException).
package com.google.android.b;

import java.io.IOException;

public final class u {
    public static class b_2 extends IOException {
        public b_2(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
