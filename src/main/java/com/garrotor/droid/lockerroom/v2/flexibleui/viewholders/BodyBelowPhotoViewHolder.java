/*
 * Extends the title-below-photo cell with a body text view and tags its parent with the
 * "body-below-photo" CSS classes. For a ContentItem it shows the plain body; in gallery mode it
 * trims the body to two lines and hides the title and date. For a MediaItem it hides the title and
 * date and shows the caption as the body. applyCss runs the parent styling first and then the
 * body-only rules on the same parent.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders;

import android.view.View;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.StaticTextView;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSElement;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandler;

public class BodyBelowPhotoViewHolder extends TitleBelowPhotoViewHolder {

    private StaticTextView body;

    public BodyBelowPhotoViewHolder(View itemView, TitlePhotoBaseViewHolder.ViewUpdateListener viewUpdateListener) {
        super(itemView, viewUpdateListener);
        body = (StaticTextView) itemView.findViewById(R.id.body);

        viewTypeParent.setElement(CSSElement.createWithClassesToParse("view", "collection-cell body-below-photo light"));
    }

    @Override
    public void init(Object object, PatternViewsHandler.CellSpecs cellSpecs, boolean showGalleryOverlay, boolean showVideoOverlay, boolean showNewsPubDate, boolean isGallery) {
        // The base init gets no gallery flag, so isGallery only affects the body line limit and
        // the visibility changes made below.
        super.init(object, cellSpecs, showGalleryOverlay, showVideoOverlay, showNewsPubDate);
        if(object instanceof ContentItem) {
            ContentItem contentItem = (ContentItem) object;

            body.setText(contentItem.getPlainBody());
            if (isGallery) {
                body.setMaxLines(2);
                title.setVisibility(View.GONE);
                date.setVisibility(View.GONE);
            } else {
                // Resets the limit because a reused holder would otherwise keep the two-line limit
                // from an earlier gallery item.
                body.setMaxLines(Integer.MAX_VALUE);
            }
        }
        else if (object instanceof MediaItem){
            MediaItem item = (MediaItem) object;
            title.setVisibility(View.GONE);
            date.setVisibility(View.GONE);
            body.setText(item.getCaption());
        }

    }

    @Override
    protected void applyCss() {
        super.applyCss();
        handler.applyBodyOnly(viewTypeParent, body);
    }
}
