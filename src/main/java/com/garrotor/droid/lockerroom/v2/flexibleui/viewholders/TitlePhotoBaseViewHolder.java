/*
 * Shared base for title-and-photo cells. init binds the text for a ContentItem or a MediaItem,
 * runs styling, sets overlay visibility, and sizes the image through abstract hooks that
 * subclasses fill in. It downloads the image only when the URL changed or no drawable is present.
 * For sponsored or premium items it registers a one-shot pre-draw listener that pushes a top-right
 * overlay below the badge. It then reports the adapter position to a weakly held listener so the
 * list can refresh that cell.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.StaticTextView;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageView;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssLinearLayout;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssViewHelper;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssViewTypeRelativeLayout;
import com.garrotor.droid.lockerroom.v2.fragments.NewsBadgeFactory;

import java.lang.ref.WeakReference;

public abstract class TitlePhotoBaseViewHolder extends VerveViewHolder {

    protected CssViewTypeRelativeLayout viewTypeParent;
    protected RelativeLayout badgePlaceholder;
    /**
     * Layouts without an image view leave this null; init then skips all overlay and image work.
     */
    protected CssImageView image; //can be null
    protected StaticTextView title;
    protected CssTextView date;
    protected CssLinearLayout titleAndDate;

    protected ViewStub videoOverlay;
    protected ViewStub galleryOverlay;
    /**
     * URL of the image last requested for this holder, compared on each bind to avoid reloading
     * the same image.
     */
    protected String imgURL;
    /**
     * Stays null when no listener was given, which turns off the overlay offset entirely.
     */
    private WeakReference<ViewUpdateListener> listenerRef;

    /**
     * The listener is held through a WeakReference.
     */
    public TitlePhotoBaseViewHolder(View itemView, @Nullable ViewUpdateListener listener) {
        super(itemView);

        title = (StaticTextView) itemView.findViewById(R.id.textNews);
        date = (CssTextView) itemView.findViewById(R.id.textNewsDate);
        image = (CssImageView) itemView.findViewById(R.id.imgIcon);
        videoOverlay = (ViewStub) itemView.findViewById(R.id.imgVideoOverlay);
        galleryOverlay = (ViewStub) itemView.findViewById(R.id.imgGalleryOverlay);
        badgePlaceholder = (RelativeLayout) itemView.findViewById(R.id.badgePlaceholder);
        titleAndDate = (CssLinearLayout) itemView.findViewById(R.id.title_and_date);
        viewTypeParent = (CssViewTypeRelativeLayout) itemView.findViewById(R.id.viewTypeParent);
        if (listener != null) {
            listenerRef = new WeakReference<>(listener);
        }
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    /**
     * Called from init only for ContentItems, so MediaItems keep the cell's current size.
     */
    protected abstract void initWidthAndHeight(PatternViewsHandler.CellSpecs cellSpecs);

    protected abstract void initImageWidthAndHeight(PatternViewsHandler.CellSpecs cellSpecs);

    public void init(Object itemIn, PatternViewsHandler.CellSpecs cellSpecs,
                     boolean useGalleryOverlay, boolean useVideoOverlay, boolean showNewsPubDate) {

        ContentItem ci = null;
        if (itemIn instanceof ContentItem) {
            ci = (ContentItem) itemIn;

            title.setText(ci.getTitle());

            final String pubDate = showNewsPubDate ? VerveUtils.formatNewsPubDate(ci.getPubDate()) : "";
            date.setText(pubDate);
            date.setVisibility(showNewsPubDate ? View.VISIBLE : View.GONE);

            // Sizing happens here, before styling and before image sizing.
            initWidthAndHeight(cellSpecs);

            NewsBadgeFactory.setBadge(ci, badgePlaceholder, false);

        } else if (itemIn instanceof MediaItem) {
            MediaItem mi = (MediaItem) itemIn;
            // A MediaItem shows its caption as the title, with no date update, size change or
            // badge.
            title.setText(mi.getCaption());
        }

        if (image != null) {
            CssViewHelper.setImageDefaultScaleType(cellSpecs.isPortrait, image);
        }

        applyCss();

        if (image != null) {
            // Overlay visibility is set only when an image view exists, since the overlays sit
            // over the image.
            videoOverlay.setVisibility(useVideoOverlay ? View.VISIBLE : View.GONE);
            galleryOverlay.setVisibility(useGalleryOverlay ? View.VISIBLE : View.GONE);

            if (ci != null) {
                // move overlay views below the badge
                offsetOverlayBelowBadge(ci, videoOverlay, useVideoOverlay);
                offsetOverlayBelowBadge(ci, galleryOverlay, useGalleryOverlay);
            }

            initImageWidthAndHeight(cellSpecs);

            // Reloads when there is no drawable, no URL stored yet, or a new URL. Rebinding with
            // the same URL and a loaded drawable keeps the current image. A null or empty URL
            // clears the image, stores that URL and starts no download.
            if (image.getDrawable() == null || imgURL == null || !imgURL.equals(cellSpecs.imageUrl)) {
                image.setImageDrawable(null);
                imgURL = cellSpecs.imageUrl;
                if (!TextUtils.isEmpty(imgURL)) {
                    VerveUtils.downloadListingImage(ci, image, imgURL);
                }
            }
        }

        // Runs for every item; ci is null when the item is not a ContentItem.
        handler.applyCornerBadge(viewTypeParent, ci);
    }

    // waits for the badge layout before offsetting the overlay
    private void offsetOverlayBelowBadge(ContentItem item, final View overlay, boolean useOverlay) {
        // Only runs for a visible overlay on a sponsored or premium item, with both parent and
        // badge views present and a listener registered.
        if (useOverlay && (item.isSponsored() || item.isPremium()) && badgePlaceholder != null &&
                viewTypeParent != null && listenerRef != null) {
            // The badge height is known only after layout, so the change waits until the next
            // pre-draw pass.
            viewTypeParent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                @SuppressLint("RtlHardcoded")
                public boolean onPreDraw() {
                    // Removed first so the listener fires just once per registration, even though
                    // each bind can add a new one.
                    viewTypeParent.getViewTreeObserver().removeOnPreDrawListener(this);
                    FrameLayout.LayoutParams ovLayoutParams = (FrameLayout.LayoutParams) overlay.getLayoutParams();
                    int badgeHeight = badgePlaceholder.getHeight();
                    // Applies only to overlays placed exactly at TOP|RIGHT that start above the
                    // badge's bottom. For example, topMargin 8 with a badge 40 high becomes 48; a
                    // later pass then sees 48 ≥ 40 and leaves it alone.
                    if (ovLayoutParams.gravity == (Gravity.TOP | Gravity.RIGHT)
                            && ovLayoutParams.topMargin < badgeHeight) {
                        // push overlay below the badge
                        ovLayoutParams.setMargins(ovLayoutParams.leftMargin, ovLayoutParams.topMargin +
                                badgeHeight, ovLayoutParams.rightMargin, ovLayoutParams.bottomMargin);
                        overlay.setLayoutParams(ovLayoutParams);
                        if (listenerRef != null && listenerRef.get() != null) {
                            // Reports the adapter position only if the listener has not been
                            // collected.
                            listenerRef.get().onViewUpdateNeeded(TitlePhotoBaseViewHolder.this.getAdapterPosition());
                        }
                    }
                    // Returning false cancels the current draw pass, whether or not the margin
                    // changed.
                    return false;
                }
            });
        }
    }

    @Override
    protected void applyCss() {
        // Styles the title, date, image, overlays and title-and-date strip; init calls this after
        // the text is bound.
        handler.applyTitlePhotoBase(viewTypeParent, title, date, image,
                videoOverlay, galleryOverlay, titleAndDate);
    }

    // informs that a view at the given position has changed and has to be updated
    public interface ViewUpdateListener {
        /**
         * Receives the adapter position of the cell whose overlay margin changed.
         */
        void onViewUpdateNeeded(int viewPosition);
    }
}
