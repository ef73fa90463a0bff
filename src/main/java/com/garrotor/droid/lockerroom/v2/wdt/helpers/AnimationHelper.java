package com.garrotor.droid.lockerroom.v2.wdt.helpers;

import android.content.res.Resources;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Static helpers that start slide and zoom animations on views and keep the view at the end
 * position.
 */
public class AnimationHelper {

    /**
     * Implement to get notified when a translation animation is finished.
     */
    public interface EndAnimationListener {
        /**
         * Notify that animation is ended.
         */
        void onAnimationEnd();
    }

    private enum ScaleType {
        ENLARGE,
        SHRINK
    }

    private enum TranslationType {
        OPEN,
        CLOSE
    }

    private static final int TRANSLATION_DURATION_MS = 250;
    private static final int SCALE_DURATION_MS = 500;

    // One fifth of the screen width
    private static final int SLIDE_DISTANCE = Resources.getSystem().getDisplayMetrics().widthPixels / 5;

    /**
     * Apply a translation animation to the specified view and notify the listener on its end.
     * <p>
     * Given view will be moved right to left.
     *
     * @param view     View to apply animation to
     * @param listener Listener for animation end notification
     */
    public static void applyOpenTranslationAnimation(View view, EndAnimationListener listener) {
        // The end listener gets only a weak reference to the view, so a pending animation does not
        // keep the view alive. If the view is collected, the layout shift and the listener call
        // are both skipped.
        TranslateAnimation openListAnim =
                createTranslationAnimation(TranslationType.OPEN, listener, new WeakReference<View>(view));
        view.startAnimation(openListAnim);
    }

    /**
     * Apply a translation animation to the specified view and notify the listener on its end.
     * <p>
     * Given view will be moved left to right.
     *
     * @param view     View to apply animation to
     * @param listener Listener for animation end notification
     */
    public static void applyCloseTranslationAnimation(final View view, final EndAnimationListener listener) {
        final TranslateAnimation closeListAnim = createTranslationAnimation(TranslationType.CLOSE, listener,
                new WeakReference<View>(view)
        );
        view.startAnimation(closeListAnim);
    }

    /**
     * Apply an enlarge animation to specified {@link ImageView}
     *
     * @param image Image view to enlarge
     */
    public static void applyEnlargeAnimation(final ImageView image) {
        final ScaleAnimation openAnim = createScaleAnimation(ScaleType.ENLARGE);
        image.startAnimation(openAnim);
    }

    /**
     * Apply a shrink animation to specified {@link ImageView}
     *
     * @param image Image view to shrink
     */
    public static void applyShrinkAnimation(final ImageView image) {
        final ScaleAnimation closeAnim = createScaleAnimation(ScaleType.SHRINK);
        image.startAnimation(closeAnim);
    }

    private static TranslateAnimation createTranslationAnimation(final TranslationType type,
                                                                 final EndAnimationListener listener,
                                                                 final WeakReference<View> viewRef) {
        final TranslateAnimation translateAnim;
        if (type == TranslationType.OPEN) {
            // OPEN slides left by SLIDE_DISTANCE and CLOSE slides right by the same amount, e.g.
            // 216 px on a 1080 px wide screen.
            translateAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -SLIDE_DISTANCE,
                    Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f
            );
        } else {
            translateAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, SLIDE_DISTANCE,
                    Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f
            );
        }
        translateAnim.setDuration(TRANSLATION_DURATION_MS);
        // The end position is held by moving the view's layout bounds in onAnimationEnd, not by
        // fill-after.
        translateAnim.setFillEnabled(true);
        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // A translation only moves where the view is drawn. Shifting the layout bounds by
                // the same distance keeps the view where the animation left it and avoids a jump
                // back.
                if (viewRef != null && viewRef.get() != null) {
                    final View view = viewRef.get();
                    final int l = view.getLeft();
                    final int t = view.getTop();
                    final int r = view.getRight();
                    final int b = view.getBottom();
                    if (type == TranslationType.OPEN) {
                        view.layout((l - SLIDE_DISTANCE), t, (r - SLIDE_DISTANCE), b);
                    } else {
                        view.layout((l + SLIDE_DISTANCE), t, (r + SLIDE_DISTANCE), b);
                    }
                    // The listener may be null. It is called only after the bounds have been
                    // shifted.
                    if (listener != null) {
                        listener.onAnimationEnd();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }
        });
        return translateAnim;
    }

    private static ScaleAnimation createScaleAnimation(final ScaleType type) {
        final ScaleAnimation scaleAnim;
        if (type == ScaleType.ENLARGE) {
            // The scale is centred on the view (0.5 of its own width and height). ENLARGE goes
            // from 1x to 1.5x and SHRINK goes back.
            scaleAnim =
                    new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f
                    );
        } else {
            scaleAnim =
                    new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f
                    );
        }
        scaleAnim.setDuration(SCALE_DURATION_MS);
        // Fill-after keeps the final scale, so an enlarged image stays at 1.5x until the shrink
        // animation runs.
        scaleAnim.setFillAfter(true);
        return scaleAnim;
    }
}
