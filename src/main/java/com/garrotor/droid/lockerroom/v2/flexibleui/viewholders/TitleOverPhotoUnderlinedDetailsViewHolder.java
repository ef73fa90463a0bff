/*
 * Binds a title-over-photo cell that also shows an underlined author line and an underline view.
 * The constructor moves the video overlay to the left. init runs the base bind and then fills the
 * author from the creator or the caption. Styling adds the details rules after the base
 * title-over-photo rules.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssView;

public class TitleOverPhotoUnderlinedDetailsViewHolder extends TitleOverPhotoViewHolder{
	
	private CssTextView author;
	private CssView underline;
	
	public TitleOverPhotoUnderlinedDetailsViewHolder(View itemView, ViewUpdateListener listener) {
		super(itemView, listener);
		//move video overlay to left
		if(videoOverlay != null){
			// The cast assumes the overlay stub sits in a FrameLayout.
			FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) videoOverlay.getLayoutParams();		
			// The gravity becomes plain LEFT, not TOP|RIGHT. The base class offsets an overlay
			// below a badge only when its gravity is TOP|RIGHT.
			frameLayoutParams.gravity = Gravity.LEFT;
			videoOverlay.setLayoutParams(frameLayoutParams);
		}
		author = (CssTextView) itemView.findViewById(R.id.author);
		underline = (CssView) itemView.findViewById(R.id.underineLine);	
	}
	
	@Override
    public void init(Object itemIn, PatternViewsHandler.CellSpecs cellSpecs, 
    		boolean useGalleryOverlay, boolean useVideoOverlay, boolean showNewsPubDate) {
    	
    	super.init(itemIn, cellSpecs, useGalleryOverlay, useVideoOverlay, showNewsPubDate);
    	
    	if (itemIn instanceof ContentItem) {
			ContentItem ci = (ContentItem) itemIn;
			// Author text is set only for ContentItem or MediaItem; any other type leaves the
			// previous text.
			author.setText(ci.getCreator());
		} else if (itemIn instanceof MediaItem) {
			MediaItem mi = (MediaItem) itemIn;
			author.setText(mi.getCaption());
		}
		
		// The underline flag is OR'd in, so other paint flags are kept and repeated binds have no
		// further effect.
		author.setPaintFlags(author.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
		
		if (image == null) {
			// A layout without an image view gets a white background in place of the photo.
			viewTypeParent.setBackgroundColor(Color.WHITE);
		}
    }
	
	@Override
	protected void applyCss() {
		super.applyCss();
		// Styles the author, date and underline after the base title-over-photo styling.
		handler.applyTitleOverPhotoUnderlinedWithDetails(viewTypeParent, author, date, underline);
	}

}
