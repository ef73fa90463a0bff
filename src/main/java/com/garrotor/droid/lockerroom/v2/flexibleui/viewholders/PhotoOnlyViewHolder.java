/*
 * Shows only an image, with optional video and gallery overlays and, for ContentItems, a news
 * badge. init sizes the image from the cell specs, toggles the overlay stubs, applies photo CSS
 * and the corner badge, and then loads the image only when needed. imgURL holds the URL last
 * requested. When a holder is rebound to the same URL and still has a drawable, it skips the
 * download.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import com.garrotor.capi.ContentItem;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageView;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssViewHelper;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssViewTypeRelativeLayout;
import com.garrotor.droid.lockerroom.v2.fragments.NewsBadgeFactory;

public class PhotoOnlyViewHolder extends VerveViewHolder {

    public String imgURL;
    public CssImageView image;
    public ViewStub videoOverlay;
    public ViewStub galleryOverlay;
    public RelativeLayout badgePlaceholder;
    protected CssViewTypeRelativeLayout viewTypeParent;

    public PhotoOnlyViewHolder(View itemView) {
        super(itemView);
        image = (CssImageView) itemView.findViewById(R.id.imgIcon);
        videoOverlay = (ViewStub) itemView.findViewById(R.id.imgVideoOverlay);
        galleryOverlay = (ViewStub) itemView.findViewById(R.id.imgGalleryOverlay);
        badgePlaceholder = (RelativeLayout) itemView.findViewById(R.id.badgePlaceholder);
        viewTypeParent = (CssViewTypeRelativeLayout) itemView.findViewById(R.id.viewTypeParent);
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    public void init(Object object, PatternViewsHandler.CellSpecs specs, boolean showGalleryOverlay, boolean showVideoOverlay) {

        ViewGroup.LayoutParams lp = image.getLayoutParams();
        lp.width = specs.width;
        lp.height = specs.height;
        image.setLayoutParams(lp);
        videoOverlay.setVisibility(showVideoOverlay ? View.VISIBLE : View.GONE);
        galleryOverlay.setVisibility(showGalleryOverlay ? View.VISIBLE : View.GONE);
        // Stays null for anything that is not a ContentItem, and the corner-badge and download
        // calls below then receive null.
        ContentItem item = null;
        if (object instanceof ContentItem) {
            item = (ContentItem) object;
            NewsBadgeFactory.setBadge(item, badgePlaceholder, false);
        }
        lp = image.getLayoutParams();
        lp.width = specs.imageWidth;
        lp.height = specs.imageHeight;
        image.setLayoutParams(lp);
        // The scale type follows the portrait flag in the specs and is set before the CSS is
        // applied.
        CssViewHelper.setImageDefaultScaleType(specs.isPortrait, image);
        applyCss();

        handler.applyCornerBadge(viewTypeParent, item);

        // Reloads when the view has no drawable, when no URL is stored yet, or when the URL
        // differs. For example, rebinding to the same URL while a drawable is present keeps the
        // current picture.
        if (image.getDrawable() == null || imgURL == null || !imgURL.equals(specs.imageUrl)) {
            // Clearing first stops the previous item's picture from showing while the new one
            // downloads.
            image.setImageDrawable(null);
            imgURL = specs.imageUrl;
            // A null or empty URL leaves the image blank.
            if (!TextUtils.isEmpty(imgURL)) {
                VerveUtils.downloadListingImage(item, image, imgURL);
            }
        }
    }

    @Override
    protected void applyCss() {
        handler.applyOnlyPhoto(viewTypeParent, image, videoOverlay, galleryOverlay);
    }
}
