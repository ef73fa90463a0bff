/*
 * Pages through a story's media items in a ViewPager, inflating one page per item with a
 * thumbnail, a video overlay and a progress bar. When circular swiping is enabled and there is
 * more than one item, it reports LOOP_COUNT pages and maps each pager position to an item by
 * modulo. In that mode getStartPosition is a multiple of the item count near the middle, so the
 * pager opens on item 0 with room to swipe both ways. setItems must be called before the pager
 * creates pages. setVideoLoading keeps one page's progress bar showing and rebuilds all pages.
 * Page clicks go to a weakly held listener with the item index.
 */
package com.garrotor.droid.lockerroom.v2;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.LoadListener;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.data.ImageLoader;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssFrameLayout;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssLoaderImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class DetailsMediaAdapter extends PagerAdapter {
    private static final int LOOP_COUNT = 2000; // About 1000 pages on the left and right of the start position

    private List<MediaItem> items;
    private WeakReference<MediaItemClickListener> clickListener;

    /**
     * The pager's starting position; it stays 0 when the adapter is not circular.
     */
    private int first;
    /**
     * The item index of the most recently instantiated page.
     */
    private int currentPosition;
    private boolean circular;
    private WeakReference<VerveFragmentActivity> activityRef;
    private int viewWidth;
    private int viewHeight;
    private String videoTitle;
    /**
     * The item index whose progress bar must stay visible; -1 means none.
     */
    private int videoLoadingPosition = -1;
    private int itemCount;

    public DetailsMediaAdapter(VerveFragmentActivity activity, DisplayBlock displayBlock, int viewWidth, int viewHeight, String videoTitle) {
        activityRef = new WeakReference<VerveFragmentActivity>(activity);
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.videoTitle = videoTitle;
    }

    public void setItems(List<MediaItem> items) {
        this.items = items;
        itemCount = this.items.size();
        // A single item never loops, even when circular swiping is enabled.
        circular = VerveUtils.isCircularMediaSwipe() && itemCount > 1;
        VerveApplication.getInstance().getEventLogger().logDebugConfig("DetailsMediaAdapter-setItems", "circular view pager: " + circular);
        if (circular) {
            // Counts down to the nearest multiple of the item count. Example: 3 items gives 999,
            // and 7 items gives 994; both map to item 0.
            first = 1000;
            while (first % itemCount != 0) {
                first--;
            }
        }
    }

    private VerveFragmentActivity getActivity() {
        return (activityRef != null) && (activityRef.get() != null) ? activityRef.get() : null;
    }

    @Override
    public int getCount() {
        // Without looping, the pager shows exactly one page per item.
        return circular ? LOOP_COUNT : itemCount;
    }

    /**
     * POSITION_NONE makes the pager destroy and rebuild every page on notifyDataSetChanged, which
     * setVideoLoading relies on to refresh the progress bars.
     */
    @Override
    public int getItemPosition(Object object) {
        // Let's assume that the item positions can change
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the inflated view itself, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public void startUpdate(ViewGroup container) {

    }

    @Override
    public void finishUpdate(ViewGroup container) {

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Logger.logDebug("galleryPager - destroyItem - position:" + position);
        container.removeView((ViewGroup) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Outside circular mode the positions are already below itemCount, so the modulo leaves
        // them unchanged.
        position = getRealPosition(position);
        currentPosition = position;
        final int realPosition = position;
        Context context = container.getContext();

        Logger.logDebug("galleryPager - instantiateItem - position:" + position);
        final MediaItem item = items.get(position);

        ViewGroup itemView = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.details_media_pager_item, null);
        final CssLoaderImageView itemImage = (CssLoaderImageView)itemView.findViewById(R.id.imgIcon);
        // Any media type that does not start with "image/" is treated as video and gets the
        // overlay.
        boolean isVideo = !item.getMediaType().startsWith("image/");

        if (isVideo) {
            itemView.findViewById(R.id.imgVideoOverlay).setVisibility(View.VISIBLE);
        }

        // Resize the image placeholder
        ViewGroup.LayoutParams lp = itemImage.getLayoutParams();
        lp.width = viewWidth;
        lp.height = viewHeight;
        itemImage.setLayoutParams(lp);

        // Compare the image's aspect ratio with the view's to pick the scaling
        float imageAspectRatio = item.getWidth() / (float)item.getHeight();
        float displayAspectRatio = viewWidth / (float)viewHeight;
        String thumbUrl;

        if (imageAspectRatio > displayAspectRatio) {
            // CASE1: Width is bigger => scale on height
            thumbUrl = VerveUtils.getThumbUrl(item, 0, viewHeight, false);
            itemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        else {
            // CASE2: Height is bigger => scale on width
            thumbUrl = VerveUtils.getThumbUrl(item, viewWidth, viewHeight, true);
            itemImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        ViewGroup root = (ViewGroup)itemView.findViewById(R.id.mediaPagerItemRoot);
        VerveApplication.getInstance().getFlexibleUiHandler().applyMediaGalleryInlineItem((CssFrameLayout)root);

        // With an empty thumbnail url nothing is loaded, and the progress bar keeps its layout
        // visibility.
        if (thumbUrl.length() != 0) {
            final ProgressBar progressBar = (ProgressBar)itemView.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);

            itemImage.setLoadListener(new LoadListener() {
                @Override
                public void onImageLoaded() {
                    // The bar stays visible while this page's position equals videoLoadingPosition. The
                    // listener removes itself after the first load.
                    if (realPosition != videoLoadingPosition)
                        progressBar.setVisibility(View.GONE);

                    itemImage.setLoadListener(null);
                }
            });
            ImageLoader.getInstance(context).setImage(itemImage, thumbUrl);
        }

        container.addView(itemView);

        // The click reports the item index, not the pager position.
        final int position2 = currentPosition;
        // The listener is read when the page is created, so a later setOnClickListener only
        // affects pages created after it.
        final MediaItemClickListener listener = getClickListener();
        if (listener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(position2);
                }
            });
        }

        return itemView;
    }

    public int getStartPosition() {
        return first;
    }

    /**
     * Maps a pager position to an item index. Example: with 3 items, position 1001 maps to 2.
     */
    public int getRealPosition(int position) {
        return position % itemCount;
    }

    public void setOnClickListener(MediaItemClickListener listener) {
        this.clickListener = new WeakReference<MediaItemClickListener>(listener);
    }

    private MediaItemClickListener getClickListener() {
        return (this.clickListener != null && this.clickListener.get() != null) ?
                this.clickListener.get()
                : null;
    }

    /**
     * Expects an item index, because onImageLoaded compares against each page's item index. An
     * index no page has, such as -1, lets every page hide its bar on its next load.
     */
    public void setVideoLoading(int position) {
        videoLoadingPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Takes an item index; pager positions must first go through getRealPosition.
     */
    public MediaItem getMediaItem(int position) {
        return items.get(position);
    }

    @Override
    public Parcelable saveState() {
        // No pager state is kept, and restoreState ignores what it is given.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    public interface MediaItemClickListener {
        public void onClick(int position);
    }
}
