/*
 * Common base for every list cell holder here. It exposes the click contract, the CSS styling hook
 * and tablet and crop flags. It also holds one static CSS handler that all holders share.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.FlexibleUiHandler;

public abstract class VerveViewHolder extends RecyclerView.ViewHolder {

    public static final boolean HANDLE_IMAGE_CROP = true;
    /**
     * Evaluated once when the class loads, not per holder.
     */
    protected static final boolean IS_TABLET = VerveUtils.isTablet();
    /**
     * Static, so all holders share one handler, and each constructor reassigns it from the
     * application instance.
     */
    protected static FlexibleUiHandler handler;

    public VerveViewHolder(View itemView) {
        super(itemView);

        handler = VerveApplication.getInstance().getFlexibleUiHandler();
    }

    public abstract boolean isClickable();

    public void setOnClickListener(View.OnClickListener clickListener) {
        // Guards against a missing item view before attaching the click listener.
        if (itemView != null) {
            itemView.setOnClickListener(clickListener);
        }
    }

    /**
     * Subclasses call this from their own init after binding text, so style rules see the bound
     * views.
     */
    protected abstract void applyCss();

}
