/*
 * Shows a footer row in a list with either a "no more items" or a "loading" message, chosen from
 * isLastItem. applyCss builds section-screen rules from the shared stylesheet and the current
 * section attributes. It sets white text on a dark background color and black on a light one, and
 * leaves the color unchanged when the rules give no background. The row is tagged, not recyclable
 * and not clickable.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders;

import android.graphics.Color;
import android.view.View;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssTextView;

public class InfoItemViewHolder extends VerveViewHolder {

    public static final String TAG = "InfoItem";
    private CssTextView infoText;

    public InfoItemViewHolder(View itemView) {
        super(itemView);
        // The tag lets other code recognise this row from its view alone.
        itemView.setTag(InfoItemViewHolder.TAG);
        setIsRecyclable(false);
        infoText = (CssTextView) itemView.findViewById(R.id.infoText);
    }

    public void init(boolean isLastItem) {
        infoText.setText(itemView.getContext()
                .getString(isLastItem ? R.string.info_view_no_more_items : R.string.info_view_loading));
        applyCss();
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    protected void applyCss() {

        CSSRules rules = new CSSRules.Builder(handler.getStyleSheet(), handler.getCurrentPatternViewsHandler().getCurrentSectionCssAttrs())
                .addScreen("section")
                .build(infoText.getContext().getApplicationContext());
        Integer mostFreqBgColor = rules.getBackgroundColor();

        if (mostFreqBgColor != null) {
            if (VerveUtils.isColorDark(mostFreqBgColor)) {
                infoText.setTextColor(Color.WHITE);
            }
            else {
                infoText.setTextColor(Color.BLACK);
            }
        }
    }
}
