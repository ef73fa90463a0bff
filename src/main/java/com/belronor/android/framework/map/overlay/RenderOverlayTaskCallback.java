package com.belronor.android.framework.map.overlay;

/**
 * Lets a running overlay render learn that its result is no longer wanted.
 */
public interface RenderOverlayTaskCallback {

    boolean isCanceled();
}
