// Stand-in for ExoPlayer r1 com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider.
package com.google.android.b.f;

public final class l {
}
