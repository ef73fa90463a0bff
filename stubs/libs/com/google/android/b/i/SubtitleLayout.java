// Stand-in for ExoPlayer r1 com.google.android.exoplayer.text.SubtitleLayout: shows the current cues.
package com.google.android.b.i;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SubtitleLayout extends TextView {

    public SubtitleLayout(Context context) {
        this(context, null);
    }

    public SubtitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    }

    public void setCues(List<b_2> cues) {
        List<CharSequence> lines = new ArrayList<>();
        if (cues != null) {
            for (b_2 cue : cues) {
                lines.add(cue.a);
            }
        }
        setText(TextUtils.join("\n", lines));
    }
}
