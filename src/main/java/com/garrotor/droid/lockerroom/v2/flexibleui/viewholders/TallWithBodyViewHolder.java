/*
 * Extends the squarish cell with a body text. init fills the body with the item's plain body and
 * then delegates the rest to the squarish init. applyCss adds body-only rules after the squarish
 * styling.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders;

import android.view.View;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.StaticTextView;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandler;

public class TallWithBodyViewHolder extends SquarishWithTitleViewHolder {

    private StaticTextView body;

    public TallWithBodyViewHolder(View itemView, TitlePhotoBaseViewHolder.ViewUpdateListener viewUpdateListener) {
        super(itemView, viewUpdateListener);
        body = (StaticTextView) itemView.findViewById(R.id.body);
    }

    @Override
    public void init(ContentItem contentItem, DisplayBlock displayBlock, PatternViewsHandler.CellSpecs cellSpecs, boolean showGalleryOverlay, boolean showVideoOverlay, boolean showNewsPubDate, VerveFragmentActivity activity) {

        // contentItem must be non-null; it is dereferenced here before the parent init runs.
        body.setText(contentItem.getPlainBody());
        super.init(contentItem, displayBlock, cellSpecs, showGalleryOverlay, showVideoOverlay, showNewsPubDate, activity);
    }

    @Override
    protected void applyCss() {
        super.applyCss();
        // The body rules go onto the same parent after the squarish rules.
        handler.applyBodyOnly(viewTypeParent, body);
    }
}
