/*
 * Binds a text-only news cell that also shows the item's body text under the inherited title: the
 * base class binds the rest and this class adds only the body view. Styling layers body rules on
 * top of the base styling.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders;

import android.view.View;

import com.garrotor.capi.ContentItem;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.StaticTextView;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandler;

public class TextOnlyWithBodyViewHolder extends TextOnlyViewHolder {

	protected StaticTextView body;
	
	public TextOnlyWithBodyViewHolder(View itemView) {
		super(itemView);
		
		// The cast assumes the layout inflated for this holder has a body view of this type.
		body = (StaticTextView) itemView.findViewById(R.id.body);
	}
	
	@Override
	public boolean isClickable() {
		return true;
	}

	public void init(ContentItem item, PatternViewsHandler.CellSpecs cellSpecs, boolean showNewsPubDate) {
		super.init(item, cellSpecs, showNewsPubDate);
		
		// Runs after the base init so the body is set once the inherited fields are bound.
		body.setText(item.getPlainBody());
	}
	
	@Override
	protected void applyCss() {
		super.applyCss();
		
		// Base styling runs first, so these body rules are applied last to the body view.
		handler.applyBodyOnly(viewTypeParent, body);
	}
}
