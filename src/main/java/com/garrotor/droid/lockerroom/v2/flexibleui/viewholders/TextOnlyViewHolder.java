/*
 * Shows a text-only cell with a title, a publication date and a news badge. init fills these from
 * a ContentItem; for a MediaItem it only sets the caption as the title. It then sizes the whole
 * cell from the cell specs, applies the text-only CSS rules and adds the corner badge for the
 * item. Subclasses reuse the protected views.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.StaticTextView;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssViewTypeRelativeLayout;
import com.garrotor.droid.lockerroom.v2.fragments.NewsBadgeFactory;

public class TextOnlyViewHolder extends VerveViewHolder {


    protected StaticTextView title;
    protected CssTextView date;
    protected RelativeLayout badgePlaceholder;
    protected CssViewTypeRelativeLayout viewTypeParent;


    public TextOnlyViewHolder(View itemView) {
        super(itemView);
        title = (StaticTextView) itemView.findViewById(R.id.textNews);
        date = (CssTextView) itemView.findViewById(R.id.textNewsDate);
        badgePlaceholder = (RelativeLayout) itemView.findViewById(R.id.badgePlaceholder);
        viewTypeParent = (CssViewTypeRelativeLayout) itemView.findViewById(R.id.viewTypeParent);

    }

    @Override
    public boolean isClickable() {
        return true;
    }

    public void init(Object object, PatternViewsHandler.CellSpecs cellSpecs, boolean showNewsPubDate) {
        // Stays null unless the object is a ContentItem, so the corner-badge call below receives
        // null for media items and anything else.
        ContentItem item = null;

        if (object instanceof ContentItem) {
            item = (ContentItem) object;
            title.setText(item.getTitle());
            date.setText(showNewsPubDate ? VerveUtils.formatNewsPubDate(item.getPubDate()) : "");

            // Visibility alone decides whether the date shows, because the text set on the next
            // line is the formatted publication date in either case.
            date.setVisibility(showNewsPubDate ? View.VISIBLE : View.GONE);
            date.setText(VerveUtils.formatNewsPubDate(item.getPubDate()));
            NewsBadgeFactory.setBadge(item, badgePlaceholder, false);
        }
        else if (object instanceof MediaItem) {
            MediaItem mediaItem = (MediaItem) object;
            // Media items only change the title; the date and the badge are not touched here.
            title.setText(mediaItem.getCaption());
        }

        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        params.width = cellSpecs.width;
        params.height = cellSpecs.height;
        itemView.setLayoutParams(params);
        // Styling runs after the cell is sized, and the corner badge is added after styling.
        applyCss();
        handler.applyCornerBadge(viewTypeParent, item);
    }

    @Override
    protected void applyCss() {
        handler.applyTextOnly(viewTypeParent, title, date);
    }
}
