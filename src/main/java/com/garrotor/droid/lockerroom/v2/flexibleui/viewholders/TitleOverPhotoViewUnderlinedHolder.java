/*
 * Title-over-photo variant with a tinted title-and-date strip and an extra underline view styled
 * after the base rules.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders;

import android.view.View;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssView;

public class TitleOverPhotoViewUnderlinedHolder extends TitleOverPhotoViewHolder{

	/**
	 * Found under the same id that the base class keeps as titleAndDate.
	 */
	private View titleAndDateView;
	private CssView underline;
	
	public TitleOverPhotoViewUnderlinedHolder(View itemView, ViewUpdateListener listener) {
		super(itemView, listener);
		titleAndDateView = itemView.findViewById(R.id.title_and_date);
		underline = (CssView) itemView.findViewById(R.id.underineLine);
	}
	
	@Override
	public void init(Object item, PatternViewsHandler.CellSpecs cellSpecs,
			boolean useGalleryOverlay, boolean useVideoOverlay,
			boolean showNewsPubDate) {
		//change the alpha for the background
		titleAndDateView.setBackgroundColor(0x99000000);
		super.init(item, cellSpecs, useGalleryOverlay, useVideoOverlay,
				showNewsPubDate);
	}
	
	@Override
	protected void applyCss() {
		super.applyCss();
		// Gets the handler from the application instance instead of the static handler field, and
		// adds the underline styling last.
		VerveApplication.getInstance().getFlexibleUiHandler().applyUnderline(viewTypeParent, underline);
	}
	
}
