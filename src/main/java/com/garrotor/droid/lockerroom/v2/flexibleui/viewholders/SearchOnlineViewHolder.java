/*
 * Offers to continue a search online. For a ContentItem, init puts the search label in the title
 * and a prompt string in the date line. For any object it then sizes the whole cell from the cell
 * specs and styles it. When a stylesheet exists, applyCss builds rules for the section screen, the
 * collection-cell view and the parent's own element, and applies them to the parent. It then sets
 * both labels to white or black depending on whether the background color is dark.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garrotor.capi.ContentItem;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.StaticTextView;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSStyleSheet;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssViewTypeRelativeLayout;

public class SearchOnlineViewHolder extends VerveViewHolder {

    protected StaticTextView title;
    protected CssTextView date;
    protected RelativeLayout badgePlaceholder;
    protected CssViewTypeRelativeLayout viewTypeParent;


    public SearchOnlineViewHolder(View itemView) {
        super(itemView);
        title = (StaticTextView) itemView.findViewById(R.id.textNews);
        date = (CssTextView) itemView.findViewById(R.id.textNewsDate);
        viewTypeParent = (CssViewTypeRelativeLayout) itemView.findViewById(R.id.viewTypeParent);

    }

    @Override
    public boolean isClickable() {
        return true;
    }

    public void init(Object object, PatternViewsHandler.CellSpecs cellSpecs) {

        // Other object types leave both texts unchanged, but the cell is still sized and styled.
        if (object instanceof ContentItem) {
            title.setText(title.getContext().getString(R.string.search));
            date.setText(R.string.continue_searching_online_);
            date.setVisibility(View.VISIBLE);
        }
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        params.width = cellSpecs.width;
        params.height = cellSpecs.height;
        itemView.setLayoutParams(params);
        applyCss();
    }

    @Override
    protected void applyCss() {
        CSSStyleSheet styleSheet = handler.getStyleSheet();
        // Without a stylesheet nothing is applied, and the title and date keep their current
        // colors.
        if (styleSheet != null) {

            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, handler.getCurrentPatternViewsHandler().getCurrentSectionCssAttrs());
            builder.addScreen("section")
                    .addView("collection-cell")
                    .addElement(viewTypeParent.getElement());
            CSSRules rules = builder.build(title.getContext().getApplicationContext());

            viewTypeParent.applyCSSRules(rules);


            Integer mostFreqBgColor = rules.getBackgroundColor();
            // Null means the rules define no background. Otherwise a dark background gives a white
            // title and date, and a light one gives black.
            if (mostFreqBgColor != null) {
                if (VerveUtils.isColorDark(mostFreqBgColor)) {
                    title.setTextColor(Color.WHITE);
                    date.setTextColor(Color.WHITE);
                }
                else {
                    title.setTextColor(Color.BLACK);
                    date.setTextColor(Color.BLACK);
                }
            }

        }
    }
}
