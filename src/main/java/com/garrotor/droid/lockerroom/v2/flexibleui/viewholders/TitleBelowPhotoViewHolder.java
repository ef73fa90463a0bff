/*
 * Binds a cell whose title sits below its photo. It uses the shared title-and-photo init, but
 * leaves the cell size alone and sizes only the image from the cell specs. For galleries it hides
 * the title and date after the base bind.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders;

import android.view.View;

import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandler;

public class TitleBelowPhotoViewHolder extends TitlePhotoBaseViewHolder {

	public TitleBelowPhotoViewHolder(View itemView, ViewUpdateListener listener) {
		super(itemView, listener);
	}
	
	public void init(Object itemIn, PatternViewsHandler.CellSpecs cellSpecs, 
			boolean useGalleryOverlay, boolean useVideoOverlay, boolean showNewsPubDate, boolean isGallery) {    	
    	
        // The base init may make the date VISIBLE, so hiding has to come after it.
        super.init(itemIn, cellSpecs, useGalleryOverlay, useVideoOverlay, showNewsPubDate);
        if (isGallery) {
        	title.setVisibility(View.GONE);
        	date.setVisibility(View.GONE);
        }
    }

	/**
	 * Left empty, so this layout never takes its width and height from the cell specs.
	 */
	@Override
	protected void initWidthAndHeight(PatternViewsHandler.CellSpecs cellSpecs) {
	}

	@Override
	protected void initImageWidthAndHeight(PatternViewsHandler.CellSpecs cellSpecs) {
		// The image size is written into the existing layout params; the base init calls this only
		// when an image view exists.
		image.getLayoutParams().width = cellSpecs.imageWidth;
		image.getLayoutParams().height = cellSpecs.imageHeight;
	}
}
