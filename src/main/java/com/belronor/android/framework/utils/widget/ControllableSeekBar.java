package com.belronor.android.framework.utils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar that ControllableSeekBarWithBadge draws its thumb badge on.
 */
public class ControllableSeekBar extends SeekBar {

    public ControllableSeekBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
