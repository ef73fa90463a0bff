/*
 * Converts dp bounds to pixels and applies them to an ad view, either at once or through a
 * one-second animation. The immediate path sizes the view and its web view and positions it by
 * translation. ResizeAnimation instead positions the view by margins and steps the size frame by
 * frame. The pixel position of each resize is remembered as the starting point of the next
 * animated one.
 */
package com.garrotor.advert;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.vrvtypes.ResizeBounds;

/**
 * Resizes and repositions an ad view according to the given bounds.
 */
class AdResizer {
    /**
     * Pixel position from the previous resize call, starting at 0; used only as the start of the
     * next animation.
     */
    private int lastX = 0;
    private int lastY = 0;

    void resize(Context context, AdView adView, ResizeBounds bounds, boolean animated) {
        final int newWidth = AdUtils.dpToPx(context, (float) bounds.getWidth());
        final int newHeight = AdUtils.dpToPx(context, (float) bounds.getHeight());
        final int newXPos = AdUtils.dpToPx(context, (float) bounds.getX());
        final int newYPos = AdUtils.dpToPx(context, (float) bounds.getY());

        // Inline views never animate, even when animation is requested.
        if (!animated || (adView instanceof InlineAdView)) {
            adView.getWebView().getLayoutParams().height = newHeight;
            adView.getWebView().getLayoutParams().width = newWidth;

            adView.getLayoutParams().height = newHeight;
            adView.getLayoutParams().width = newWidth;

            adView.getWebView().requestLayout();

            // Positioning here uses translation, while ResizeAnimation uses margins.
            adView.setTranslationX(newXPos);
            adView.setTranslationY(newYPos);
            adView.requestLayout();
        } else {
            Animation animation = new ResizeAnimation(adView, newWidth, newHeight, newXPos, newYPos, lastX, lastY);
            // The animation runs on the web view but changes the ad view's layout params as well.
            adView.getWebView().startAnimation(animation);
        }

        // Updated at once, so a second resize during an animation starts from the first one's
        // target, not from the on-screen position.
        lastX = newXPos;
        lastY = newYPos;
    }

    private static class ResizeAnimation extends Animation {
        private final int startHeight;
        private final int startWidth;
        private final int targetHeight;
        private final int targetWidth;
        private final int targetX;
        private final int targetY;
        private final int startX;
        private final int startY;
        private AdView adView;

        ResizeAnimation(AdView adView, int targetWidth, int targetHeight, int targetX, int targetY, int startX, int startY) {
            this.adView = adView;
            this.targetHeight = targetHeight;
            this.targetWidth = targetWidth;
            // The start size is the view's current measured size, and the start position comes
            // from AdResizer's lastX and lastY.
            this.startHeight = adView.getHeight();
            this.startWidth = adView.getWidth();
            this.startX = startX;
            this.startY = startY;
            this.targetX = targetX;
            this.targetY = targetY;

            // Plays once over 1000 ms.
            setDuration(1000);
            setRepeatCount(0);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear steps between start and target: a start height of 100, a target of 300 and
            // interpolatedTime 0.5 give 200.
            final int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
            final int newWidth = (int) (startWidth + (targetWidth - startWidth) * interpolatedTime);
            final int newX = (int) (startX + (targetX - startX) * interpolatedTime);
            final int newY = (int) (startY + (targetY - startY) * interpolatedTime);

            // A positive offset becomes a top or left margin, and a negative one becomes a bottom
            // or right margin with its sign flipped (y = -30 gives bottomMargin 30). The casts require
            // MarginLayoutParams.
            if (newY > 0) {
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).topMargin = newY;
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).bottomMargin = 0;
            } else {
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).topMargin = 0;
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).bottomMargin = newY * -1;
            }

            // An x of 0 clears both side margins.
            if (newX > 0) {
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).leftMargin = newX;
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).rightMargin = 0;
            } else {
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).leftMargin = 0;
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).rightMargin = newX * -1;
            }

            // Only a dimension that actually changes is overwritten, so the other one keeps its
            // existing layout value.
            if (startHeight != targetHeight) {
                adView.getWebView().getLayoutParams().height = newHeight;
                adView.getLayoutParams().height = newHeight;
            }

            if (startWidth != targetWidth) {
                adView.getWebView().getLayoutParams().width = newWidth;
                adView.getLayoutParams().width = newWidth;
            }

            adView.getWebView().requestLayout();
            adView.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        /**
         * Tells the framework that this animation changes the view's bounds.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
