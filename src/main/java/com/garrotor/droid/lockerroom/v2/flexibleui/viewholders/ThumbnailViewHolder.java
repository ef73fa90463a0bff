/*
 * Binds a thumbnail news cell: a title, an optional publication date, a corner badge, video and
 * gallery overlays, and a thumbnail image with its own box. init writes the item's text, sets
 * overlay visibility, clears the old image, runs applyCss, and only then sets image and cell
 * sizes, so the sizes set there come after styling. The image box is hidden when the cell specs
 * carry no image URL. On tablets the thumbnail width is forced to half the cell width. The CSS
 * handler is the static one shared through the base class.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garrotor.capi.ContentItem;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.StaticTextView;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssFrameLayout;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageView;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssViewHelper;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssViewTypeRelativeLayout;
import com.garrotor.droid.lockerroom.v2.fragments.NewsBadgeFactory;

public class ThumbnailViewHolder extends VerveViewHolder {

    /**
     * Root element whose CSS classes decide which style rules the handler applies to this cell.
     */
    protected CssViewTypeRelativeLayout viewTypeParent;
    protected RelativeLayout badgePlaceholder;
    protected StaticTextView title;
    protected CssTextView date;
    protected CssFrameLayout imgBox;
    protected CssImageView image;

    protected ViewStub videoOverlay;
    protected ViewStub galleryOverlay;
    protected LinearLayout textBox;

    public ThumbnailViewHolder(View itemView) {
        super(itemView);
        badgePlaceholder = (RelativeLayout) itemView.findViewById(R.id.badgePlaceholder);
        textBox = (LinearLayout) itemView.findViewById(R.id.textBox);
        title = (StaticTextView) itemView.findViewById(R.id.textNews);
        date = (CssTextView) itemView.findViewById(R.id.textNewsDate);
        imgBox = (CssFrameLayout) itemView.findViewById(R.id.imgBox);
        image = (CssImageView) itemView.findViewById(R.id.imgIcon);
        // The image starts at the default thumbnail size until init replaces it with the size from
        // the cell specs.
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(VerveUtils.getThumbDefWidth(), VerveUtils.getThumbDefHeight());
        image.setLayoutParams(lp);
        videoOverlay = (ViewStub) itemView.findViewById(R.id.imgVideoOverlay);
        galleryOverlay = (ViewStub) itemView.findViewById(R.id.imgGalleryOverlay);
        viewTypeParent = (CssViewTypeRelativeLayout) itemView.findViewById(R.id.viewTypeParent);
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    /**
     * Only a ContentItem fills the title, date and badge; for any other item type those views keep
     * whatever a previous bind left in them, and a null ContentItem is passed on to the badge and
     * image calls.
     */
    public void init(Object item, PatternViewsHandler.CellSpecs cellSpecs,
                     boolean useGalleryOverlay, boolean useVideoOverlay, boolean showNewsPubDate) {
        ContentItem ci = null;
        if (item instanceof ContentItem) {
            ci = (ContentItem) item;

            title.setText(ci.getTitle());

            // With showNewsPubDate false the date text is emptied and the view is GONE, so it
            // takes no space.
            final String pubDate = showNewsPubDate ? VerveUtils.formatNewsPubDate(ci.getPubDate()) : "";
            date.setText(pubDate);
            date.setVisibility(showNewsPubDate ? View.VISIBLE : View.GONE);

            // bindings
            if (imgBox.getVisibility() != View.VISIBLE)
                imgBox.setVisibility(View.VISIBLE);

            // The trailing false is passed through to NewsBadgeFactory as given.
            NewsBadgeFactory.setBadge(ci, badgePlaceholder, false);
        }

        // Overlay visibility is set for every item type, not only for ContentItem.
        videoOverlay.setVisibility(useVideoOverlay ? View.VISIBLE : View.GONE);
        galleryOverlay.setVisibility(useGalleryOverlay ? View.VISIBLE : View.GONE);


        final String imgUrl = cellSpecs.imageUrl;
        // Clearing the drawable first keeps a recycled cell from showing the previous item's image
        // while the new one downloads.
        image.setImageDrawable(null); // reset image
        CssViewHelper.setImageDefaultScaleType(cellSpecs.isPortrait, image);

        // Styling runs before the image and cell sizes below, so those sizes are the ones left in
        // place.
        applyCss();

        handler.applyCornerBadge(viewTypeParent, ci);

        // A null or empty URL hides the whole image box. This also undoes the VISIBLE set above
        // for ContentItems that have no image.
        if (imgUrl != null && imgUrl.length() != 0) {
            imgBox.setVisibility(View.VISIBLE);
            // The width and height are written straight into the image's existing layout params,
            // with no setLayoutParams call here.
            image.getLayoutParams().width = cellSpecs.imageWidth;
            image.getLayoutParams().height = cellSpecs.imageHeight;

            VerveUtils.downloadListingImage(ci, image, imgUrl);
        } else {
            imgBox.setVisibility(View.GONE); // no thumbnail to show
        }

        // Set size
        ViewGroup.LayoutParams lp = itemView.getLayoutParams();
        // The whole cell takes the width and height computed for it in the cell specs.
        lp.width = cellSpecs.width;
        lp.height = cellSpecs.height;
        itemView.setLayoutParams(lp);

        // Set tablet thumbnail image width as half card width
        if (VerveUtils.isTablet()) {
            // Replaces the image width set above. For example, a cell width of 600 gives a
            // thumbnail width of 300, whatever cellSpecs.imageWidth was.
            ViewGroup.LayoutParams ip = image.getLayoutParams();
            ip.width = cellSpecs.width / 2;
            image.setLayoutParams(ip);
        }
    }

    @Override
    protected void applyCss() {
        handler.applyThumbnailBase(viewTypeParent, title, date, image, videoOverlay, galleryOverlay, imgBox);
    }
}
