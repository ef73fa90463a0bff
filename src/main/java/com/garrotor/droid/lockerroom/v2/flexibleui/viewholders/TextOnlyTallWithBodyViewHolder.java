/*
 * Extends the text-only-with-body cell with save, unsave and share buttons. initTall binds the
 * text through the inherited three-argument init. It then wires the buttons with the content item,
 * display block and activity through PatternViewHolderHelper.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders;

import android.view.View;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewHolderHelper;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandler;

public class TextOnlyTallWithBodyViewHolder extends TextOnlyWithBodyViewHolder {
    private View saveButton;
    private View unsaveButton;
    private View shareButton;

    public TextOnlyTallWithBodyViewHolder(View itemView) {
        super(itemView);
        saveButton = itemView.findViewById(R.id.btn_save);
        unsaveButton = itemView.findViewById(R.id.btn_unsave);
        shareButton = itemView.findViewById(R.id.btn_share);
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    public void initTall(final ContentItem contentItem, final DisplayBlock displayBlock, final PatternViewsHandler.CellSpecs cellSpecs, boolean showNewsPubDate, VerveFragmentActivity activity) {
        // Callers need initTall rather than init, because the inherited init alone leaves the
        // buttons unwired.
        super.init(contentItem, cellSpecs, showNewsPubDate);

        PatternViewHolderHelper.initViewActions(contentItem, displayBlock, saveButton, unsaveButton, shareButton, activity);

    }
}
