/*
 * Extends the text-only-with-body cell with an underline view. applyCss keeps the parent styling
 * and then applies underline rules to the parent and the underline.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders;

import android.view.View;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssView;

public class TextOnlyWithBodyUnderlinedViewHolder extends TextOnlyWithBodyViewHolder {
    private CssView underline;

    public TextOnlyWithBodyUnderlinedViewHolder(View itemView) {
        super(itemView);
        underline = (CssView) itemView.findViewById(R.id.underineLine);
    }

    @Override
    public boolean isClickable() {
        return true;
    }


    @Override
    protected void applyCss() {
        super.applyCss();
        // Takes the handler from the application instance rather than from the holder's handler
        // field.
        VerveApplication.getInstance().getFlexibleUiHandler().applyUnderline(viewTypeParent, underline);
    }
}
