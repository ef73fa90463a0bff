/*
 * Title-over-photo cell that fills its whole slot: it sizes the item view from the cell specs, and
 * sizes the image too while image cropping is enabled.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders;

import android.view.View;
import android.view.ViewGroup;

import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandler;

public class TitleOverPhotoViewHolder extends TitlePhotoBaseViewHolder {
	
	public TitleOverPhotoViewHolder(View itemView, ViewUpdateListener listener) {
		super(itemView, listener);
	}

	@Override
	protected void initWidthAndHeight(PatternViewsHandler.CellSpecs cellSpecs) {
		// The existing params are changed and reassigned so the view picks up the new size.
		ViewGroup.LayoutParams lp = itemView.getLayoutParams();
        lp.width = cellSpecs.width;
        lp.height = cellSpecs.height;
        itemView.setLayoutParams(lp);
	}

	@Override
	protected void initImageWidthAndHeight(PatternViewsHandler.CellSpecs cellSpecs) {
		// HANDLE_IMAGE_CROP is a true constant, so this branch always runs as written.
		if (HANDLE_IMAGE_CROP) {
			ViewGroup.LayoutParams lp = image.getLayoutParams();
            lp.width = cellSpecs.imageWidth;
            lp.height = cellSpecs.imageHeight;
            image.setLayoutParams(lp);
		}
	}

}
