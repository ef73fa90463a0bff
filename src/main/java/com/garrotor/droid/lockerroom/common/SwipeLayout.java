package com.garrotor.droid.lockerroom.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Row whose top child (the surface) slides to the left to reveal the child below it (the back
 * part, e.g. a delete button), by the back part's width.
 */
public class SwipeLayout extends FrameLayout {

    public static final int STATUS_CLOSED = 0;
    public static final int STATUS_MOVING = 1;
    public static final int STATUS_OPEN = 2;

    private static final long ANIMATION_DURATION = 200;

    private int openStatus = STATUS_CLOSED;

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @return STATUS_CLOSED, STATUS_MOVING while sliding, or STATUS_OPEN
     */
    public int getOpenStatus() {
        return openStatus;
    }

    public void open() {
        if (getChildCount() > 1) {
            slideTo(-getChildAt(0).getWidth(), STATUS_OPEN);
        }
    }

    public void close() {
        if (getChildCount() > 1) {
            slideTo(0, STATUS_CLOSED);
        }
    }

    private void slideTo(float translationX, final int endStatus) {
        View surface = getChildAt(getChildCount() - 1);
        surface.animate().cancel();
        openStatus = STATUS_MOVING;
        surface.animate().translationX(translationX).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled slide leaves the status to the slide that replaced it.
                if (!cancelled) {
                    openStatus = endStatus;
                }
            }
        });
    }
}
