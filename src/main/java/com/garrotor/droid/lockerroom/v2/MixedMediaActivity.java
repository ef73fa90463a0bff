/*
 * Shows a swipeable full-screen gallery of photos or videos for one display block, each page being
 * a WebView filled from an HTML template. Callers build an Intent with createIntent, which stores
 * the block and its items in the application's content cache and passes only the cache key.
 * onVCreate reads them back, sets the gallery kind from the block type, and builds galleryItems
 * either from the media items of one content item or from a list of content items. Each page
 * change updates the counter and the save/remove buttons, reports a view and, when the paywall is
 * active, schedules a debounced authorization through a Handler. Playing a video resolves a
 * playable media item and hands it to the video player, opening the URL in a browser if the player
 * throws.
 */
package com.garrotor.droid.lockerroom.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.IsMediaSavedListener;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.MediaListener;
import com.garrotor.capi.UserPreferences;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.common.TransparentPanel;
import com.garrotor.droid.lockerroom.managers.ContentApiManager;
import com.garrotor.droid.lockerroom.managers.ShareManager;
import com.garrotor.droid.lockerroom.managers.ContentCacheHandler;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallListener;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallUtils;
import com.garrotor.droid.lockerroom.v2.videoplayer.VideoPlayerParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements PaywallListener so the paywall handler can report authorization and login outcomes
 * back here; the callbacks at the end of the class re-authorize, start a login, or finish the
 * gallery.
 */
public class MixedMediaActivity extends VerveFragmentActivity implements PaywallListener {

    /**
     * Bundle keys for the four video fields that applyTransitionAnimation fills;
     * onVSaveInstanceState writes them and onVRestoreInstanceState reads them back so
     * startVideoPlayer still has them after recreation.
     */
    private static final String VIDEO_URL_KEY = "MixedMediaActivity.VideoUrl";

    private static final String VIDEO_TITLE_KEY = "MixedMediaActivity.VideoTitle";

    private static final String VIDEO_MIME_TYPE_KEY = "MixedMediaActivity.VideoMimeType";

    private static final String VIDEO_CAPTION_KEY = "MixedMediaActivity.VideoCaption";

    /**
     * Intent extra set only by the single-item createIntent; when true, onVResume plays the
     * current page's video once.
     */
    private static final String START_VIDEO_PLAY_KEY = "MixedMediaActivity.StartVideoPlay";

    /**
     * Saved-state key for startupVideoAlreadyPlayed, so a recreated activity does not play the
     * startup video a second time.
     */
    private static final String STARTUP_VIDEO_ALREADY_PLAYED_KEY = "MixedMediaActivity.StartupVideoAlreadyPlayed";

    /**
     * Debounce window for paywall authorization: each page change cancels the pending request and
     * schedules a new one, so only a page that stays selected for 500 ms is authorized.
     */
    private static final int AUTHORIZE_DELAY_MS = 500;

    /**
     * Save and remove buttons are never both visible; updatePageState shows save for unsaved
     * media, remove for saved media, and hides both otherwise.
     */
    private Button saveButton;

    private Button removeButton;

    private String videoUrl;

    private String videoTitle;

    private String videoMimeType;

    private String videoCaption;

    /**
     * Screen size and its width-to-height ratio are captured once in onVCreate; getImageSize
     * compares each image's ratio against screenAspectRatio to decide which dimension to request.
     */
    private int screenWidth;

    private int screenHeight;

    private double screenAspectRatio;

    /**
     * Resolves the cache key from the launching Intent; the entry is read in onVCreate and removed
     * in onVDestroy.
     */
    private ContentCacheHandler cacheHandler;

    /**
     * Created only by initPaywall, so this and handler stay null unless paywallActive is true;
     * every use of them is guarded by that flag.
     */
    private PaywallHandler paywallHandler;

    private Handler handler;

    private DisplayBlock displayBlock;

    /**
     * Computed once in onVCreate from the gallery kind and the paywall settings.
     */
    private boolean paywallActive;

    private boolean startVideoPlay;

    private boolean startupVideoAlreadyPlayed;

    /**
     * Parent item of the media pages in single-item mode; null in list mode and in saved-photo
     * galleries, where reportView and startVideoPlayer then do nothing for MediaItem pages.
     */
    private ContentItem contentItem;

    /**
     * Holds either MediaItem objects (single-item launch) or ContentItem objects (list launch);
     * most methods branch on instanceof to handle both.
     */
    private List<Object> galleryItems;

    /**
     * Index into galleryItems of the shown page; set from the Intent, shifted by
     * removeHighlightedItems and updated in onPageSelected.
     */
    private int currentPosition;

    private ViewPager galleryPager;

    private TextView pageCountText;

    /**
     * At most one of these four flags is set in onVCreate; if the block type matches none of the
     * substrings, all stay false and the save/remove buttons stay hidden.
     */
    private boolean isPhotoGallery = false;

    private boolean isVideoGallery = false;

    private boolean isSavedPhotos = false;

    private boolean isSavedVideos = false;

    /**
     * True until the adapter first builds the page at currentPosition; only that page keeps its
     * inflated caption visibility.
     */
    private boolean initialCaptionPending = true;

    /**
     * Remembers the user's last caption toggle so a SHOW after a swipe only reopens the caption if
     * the user had not hidden it.
     */
    private boolean captionVisible = true;

    /**
     * SHOW reopens the panel only when captionVisible is true, HIDE always hides it without
     * touching captionVisible, and SHOW_OR_HIDE toggles the panel and records the result in
     * captionVisible.
     */
    private enum captionState {
        SHOW,
        HIDE,
        SHOW_OR_HIDE
    }

    /**
     * Set in onVPause and cleared in onVResume; onRequiresLogin ignores login requests while it is
     * true.
     */
    private boolean paused = false;

    /**
     * Builds an Intent for a single content item whose media items become the pages, so position
     * indexes that item's media list. The "mediaPosition" extra is what tells onVCreate to use
     * this mode and take item 0 of the cached list.
     */
    public static Intent createIntent(final DisplayBlock displayBlock, final ContentItem selectedItem, final int position, final boolean startVideoPlay, final Context context) {
        List<ContentItem> selectedList = new ArrayList<>(1);
        selectedList.add(selectedItem);
        Intent intent = new Intent(context, MixedMediaActivity.class);
        intent.putExtra("mediaPosition", position);
        intent.putExtra("ContentApiManager.VerveActivityCacheId", cacheContent(displayBlock, selectedList));
        intent.putExtra(START_VIDEO_PLAY_KEY, startVideoPlay);
        return intent;
    }

    /**
     * Builds an Intent where each content item is one page and position indexes the list. A null
     * list is cached as null. Example: five items whose last externalId is "noMoreItems" are
     * cached as four, and position is passed unchanged.
     */
    public static Intent createIntent(@NonNull final DisplayBlock displayBlock, @NonNull final List<ContentItem> selectedItems, final int position, final Context context) {
        List<ContentItem> items = null;
        if (selectedItems != null) {
            items = new ArrayList<>();
            items.addAll(selectedItems);
            // drop a trailing "loadMore" / "noMoreItems" placeholder item
            String externalId = items.size() > 0 ? items.get(items.size() - 1).getExternalId() : null;
            // Only the final element is checked, and only once, so a placeholder anywhere else in
            // the list stays.
            if (items.size() > 0 && ("loadMore".equals(externalId) || "noMoreItems".equals(externalId))) {
                items.remove(items.size() - 1);
            }
        }
        Intent intent = new Intent(context, MixedMediaActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("ContentApiManager.VerveActivityCacheId", cacheContent(displayBlock, items));
        return intent;
    }

    /**
     * Wraps the block and items in a ContentCache created on the object returned by getCAPI() and
     * returns the key that addToCache produces; this key is the only content-related data carried
     * in the Intent.
     */
    private static String cacheContent(final DisplayBlock displayBlock, final List<ContentItem> selectedItems) {
        final ContentApiManager.ContentCache contentCache = VerveApplication.getInstance().getCAPI().new ContentCache(displayBlock, selectedItems);
        return VerveApplication.getInstance().getCAPI().addToCache(contentCache);
    }

    @Override
    protected void onVCreate(final Bundle savedInstanceState) {
        // The order below matters: screen size must be read before the adapter builds pages
        // because getImageSize uses it, and currentPosition must be read from the Intent before
        // removeHighlightedItems shifts it.
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.mixed_media_activity);

        startVideoPlay = getIntent().getBooleanExtra(START_VIDEO_PLAY_KEY, false);

        // define cache handler
        cacheHandler = new ContentCacheHandler() {
            @Override
            public String getContentCacheKey() {
                // Same extra name that createIntent writes the cache key under.
                return getIntent().getStringExtra("ContentApiManager.VerveActivityCacheId");
            }
        };

        // get the screen size and aspect ratio
        handlePopupThemeInTransition();

        // retrieve content cache from previous activity
        displayBlock = cacheHandler.getContentCache().getDisplayBlock();
        // Case-sensitive substring checks on the block type; the first match wins.
        if (displayBlock.getType().contains("savedPhotos")) {
            isSavedPhotos = true;
        } else if (displayBlock.getType().contains("savedVideos")) {
            isSavedVideos = true;
        } else if (displayBlock.getType().contains("photo")) {
            isPhotoGallery = true;
        } else if (displayBlock.getType().contains("video")) {
            isVideoGallery = true;
        }
        // Single-item mode: item 0 of the cached list, after highlighted items are removed,
        // supplies the media items that become the pages.
        if (getIntent().hasExtra("mediaPosition")) {
            currentPosition = getIntent().getIntExtra("mediaPosition", 0);
            contentItem = removeHighlightedItems(cacheHandler.getContentCache().getContentItems()).get(0);
            galleryItems = new ArrayList<>();
            galleryItems.addAll(contentItem.getMediaItems());
            if (isSavedPhotos) { // only case where contentItem is not needed
                contentItem = null;
            }
        } else {
            // List mode: each cached content item, minus highlighted ones, is a page, and no
            // parent item exists.
            contentItem = null;
            galleryItems = new ArrayList<>();
            currentPosition = getIntent().getIntExtra("position", 0);
            List<ContentItem> items = removeHighlightedItems(cacheHandler.getContentCache().getContentItems());
            galleryItems.addAll(items);
        }

        // configure back button
        final CssImageButton backButton = (CssImageButton) findViewById(R.id.button_back);
        // The back button may be absent from the layout, so the listener is attached only when it
        // is found.
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    finish();
                }
            });
        }

        // configure page counter
        pageCountText = (TextView) findViewById(R.id.textCenter);
        // The counter is 1-based: index 0 of a 12-item gallery is shown with the arguments 1 and
        // 12 in the page_of_total format.
        pageCountText.setText(String.format(
            getString(R.string.page_of_total),
            currentPosition + 1,
            galleryItems.size()
        ));

        // add listener to the image save button
        saveButton = (Button) findViewById(R.id.button_image_save);
        // initLiveStreamingItem saves the current photo or video and then refreshes the buttons
        // through updatePageState.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initLiveStreamingItem();
            }
        });

        // add listener to the image remove button
        removeButton = (Button) findViewById(R.id.button_image_remove);
        // removeCurrent unsaves the current media and, in saved galleries, also drops the page.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCurrent();
            }
        });

        // configure pager
        galleryPager = (ViewPager) findViewById(R.id.gallery_pager);
        // The adapter must be attached before setCurrentItem so that the pager has pages to
        // select. The listener is added afterwards, so this first selection does not reach
        // onPageSelected; onVResume reports and authorizes the first page instead.
        galleryPager.setAdapter(new GalleryAdapter());
        galleryPager.setCurrentItem(currentPosition);
        galleryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // currentPosition is updated first because updatePageState, authorizeCurrent,
                // setCaptionState and later callbacks all read it; the view is reported with a
                // 1-based position and fromScroll set to true.
                currentPosition = position;
                updatePageState(position);
                authorizeCurrent(galleryItems.get(position));
                reportView(galleryItems.get(position), position + 1, true);
                VerveApplication.getInstance().getCAPI().reportMediaChanged(displayBlock, MixedMediaActivity.this);
                Logger.logDebug("galleryPager - onPageSelected - position:" + position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The caption is hidden while the pager is dragging or settling and shown again
                // once it is idle, subject to captionVisible.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    setCaptionState(captionState.SHOW);
                } else {
                    setCaptionState(captionState.HIDE);
                }
            }
        });

        // When this is false, handler and paywallHandler are never created, and authorizeCurrent
        // reports success immediately.
        paywallActive = isHierarchyRequired();
        if (paywallActive) {
            initPaywall(VerveApplication.getInstance().getCAPI().getUserPreferences());
        }
    }

    /**
     * Removes, in place, every item whose highlight position is 1 or more, and for each removed
     * item whose 0-based highlight index is below currentPosition, moves currentPosition down by
     * one. Example: with currentPosition 5 and highlight positions 2 and 7 (indexes 1 and 6), only
     * index 1 is below 5, so currentPosition becomes 4. The cached list itself is changed, so it
     * must support Iterator.remove.
     */
    private List<ContentItem> removeHighlightedItems(List<ContentItem> contentItems) {
        int adjustedCurrentPosition = currentPosition;
        Iterator<ContentItem> contentItemIterator = contentItems.iterator();
        while (contentItemIterator.hasNext()) {
            int i = contentItemIterator.next().getHighlightPosition() - 1;
            if (i > -1) {
                contentItemIterator.remove();
                if (currentPosition > i) {
                    adjustedCurrentPosition--;
                }
            }
        }
        currentPosition = adjustedCurrentPosition;
        return contentItems;
    }

    /**
     * Saved galleries never use the paywall; photo and video galleries use it only when the
     * matching PaywallUtils setting is on.
     */
    private boolean isHierarchyRequired() {
        return (isPhotoGallery && PaywallUtils.getShowOnPhotoGallery()) ||
               (isVideoGallery && PaywallUtils.getShowOnVideoGallery());
    }

    @Override
    protected void onVResume(final boolean resumedAfterFullscreenAd) {
        super.onVResume(resumedAfterFullscreenAd);
        paused = false;
        // Authorization runs on every resume, so a page that was left unauthorized is checked
        // again when the user returns.
        authorizeCurrent(galleryItems.get(currentPosition));
        // Resuming from a fullscreen ad skips view and media-change reporting for the page already
        // shown.
        if (!resumedAfterFullscreenAd) {
            reportView(galleryItems.get(currentPosition), currentPosition + 1, false);
            VerveApplication.getInstance().getCAPI().reportMediaChanged(displayBlock, MixedMediaActivity.this);
        }
        // The flag is set before playback starts and is kept in saved state, so the startup video
        // plays once per launch even if the activity is recreated.
        if (startVideoPlay && !startupVideoAlreadyPlayed) {
            startupVideoAlreadyPlayed = true;
            applyTransitionAnimation();
        }
    }

    @Override
    protected void onVPause() {
        super.onVPause();
        paused = true;
    }

    @Override
    protected void onVDestroy() {
        super.onVDestroy();
        // When the activity is not finishing it may be recreated with the same Intent, and it then
        // needs the cache entry under that key.
        if (isFinishing()) {
            // remove cache only if the activity is finishing
            cacheHandler.removeContentCache();
        }
        // releasePaywall does nothing unless the paywall was initialized.
        releasePaywall();
    }

    @Override
    protected void onVSaveInstanceState(final Bundle outState) {
        super.onVSaveInstanceState(outState);
        // Only the video fields and the startup flag are saved; the gallery items and position
        // come from the Intent and cache again on recreation.
        outState.putString(VIDEO_TITLE_KEY, videoTitle);
        outState.putString(VIDEO_URL_KEY, videoUrl);
        outState.putString(VIDEO_MIME_TYPE_KEY, videoMimeType);
        outState.putString(VIDEO_CAPTION_KEY, videoCaption);
        outState.putBoolean(STARTUP_VIDEO_ALREADY_PLAYED_KEY, startupVideoAlreadyPlayed);
    }

    @Override
    protected void onVRestoreInstanceState(final Bundle savedInstanceState) {
        super.onVRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            videoTitle = savedInstanceState.getString(VIDEO_TITLE_KEY);
            videoUrl = savedInstanceState.getString(VIDEO_URL_KEY);
            videoMimeType = savedInstanceState.getString(VIDEO_MIME_TYPE_KEY);
            videoCaption = savedInstanceState.getString(VIDEO_CAPTION_KEY);
            startupVideoAlreadyPlayed = savedInstanceState.getBoolean(STARTUP_VIDEO_ALREADY_PLAYED_KEY);
        }
    }

    /**
     * Fills the screen fields and their ratio; for example, 1080 by 1920 gives 0.5625.
     */
    private void handlePopupThemeInTransition() {
        // get device's pixel size
        screenWidth = VerveUtils.getScreenWidth(this);
        screenHeight = VerveUtils.getScreenHeight(this);

        // calculate screen's aspect ratio
        screenAspectRatio = (double) screenWidth / screenHeight;
    }

    /**
     * A ContentItem page reports itself with its first media item and false. A MediaItem page
     * reports the parent contentItem with that media item and true. When there is no parent, as in
     * saved-photo galleries, nothing is reported. currentPosition here is the 1-based parameter,
     * not the field.
     */
    private void reportView(final Object selectedItem, final int currentPosition, final boolean fromScroll) {
        if (selectedItem instanceof ContentItem) {
            VerveApplication.getInstance().getCAPI().reportMediaView(displayBlock, (ContentItem) selectedItem, ((ContentItem) selectedItem).getMediaItems().get(0), false, currentPosition, fromScroll);
        } else if (contentItem != null) {
            VerveApplication.getInstance().getCAPI().reportMediaView(displayBlock, contentItem, (MediaItem) selectedItem, true, currentPosition, fromScroll);
        }
    }

    /**
     * Refreshes the counter and the button visibility for the page at position. It is also called
     * from the save/remove handlers and from the async saved-status callback, so it must reflect
     * the media's current saved flag.
     */
    private void updatePageState(final int position) {
        // get selected item
        final Object selectedItem = galleryItems.get(position);

        // update the page counter
        pageCountText.setText(String.format(
            getString(R.string.page_of_total),
            position + 1,
            galleryItems.size()
        ));

        // check if the selected item is an image
        if ((isPhotoGallery || isSavedPhotos)) {
            MediaItem mediaItem = null;
            if (selectedItem instanceof ContentItem) {
                mediaItem = ((ContentItem) selectedItem).getMediaItems().get(0);
            } else {
                mediaItem = (MediaItem) selectedItem;
            }

            if (!mediaItem.getMediaType().startsWith("image/")) {
                saveButton.setVisibility(View.GONE);
                removeButton.setVisibility(View.GONE);
                return;
            }

            saveButton.setVisibility(mediaItem.isSaved() ? View.GONE : View.VISIBLE);
            removeButton.setVisibility(mediaItem.isSaved() ? View.VISIBLE : View.GONE);
        } else if (isVideoGallery || isSavedVideos) {
            // check if the selected item is an video
            if (!(selectedItem instanceof ContentItem)) {
                saveButton.setVisibility(View.GONE);
                removeButton.setVisibility(View.GONE);
                return;
            }

            final ContentItem contentItem = (ContentItem) selectedItem;
            saveButton.setVisibility(contentItem.isSaved() ? View.GONE : View.VISIBLE);
            removeButton.setVisibility(contentItem.isSaved() ? View.VISIBLE : View.GONE);
        } else {
            saveButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Requested image dimensions, where 0 means that dimension is left unconstrained.
     */
    private static class ImageSize {

        private int width;
        private int height;

        public ImageSize(final int width, final int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Fixes one dimension and leaves the other 0. Images relatively narrower than the screen get
     * the screen height; others get the screen width. Example: on a 1080 by 1920 screen (0.5625),
     * a 600 by 1200 image (0.5) gets height 1920, while a 1600 by 900 image (about 1.78) gets
     * width 1080. If the media size is unknown, both values are 0.
     */
    private ImageSize getImageSize(final MediaItem mediaItem) {
        int width;
        int height;

        // check if we have the size of the media
        int mediaWidth = mediaItem.getWidth();
        int mediaHeight = mediaItem.getHeight();
        if (mediaWidth > 0 && mediaHeight > 0) {
            double aspectRatio = (double) mediaWidth / mediaHeight;
            if (aspectRatio < screenAspectRatio) {
                width = 0;
                height = screenHeight;
            } else {
                width = screenWidth;
                height = 0;
            }
        } else {
            width = 0;
            height = 0;
        }

        return new ImageSize(width, height);
    }

    /**
     * Appends the size from getImageSize as a query parameter, using "?" or "&" depending on
     * whether the URL already has a query. Example: "img.jpg?id=3" with width 1080 becomes
     * "img.jpg?id=3&width=1080". getImageSize never sets both values, so at most one parameter is
     * added. A null source URL gives null.
     */
    private String getMediaUrl(final MediaItem mediaItem, final boolean useThumb) {
        String url = useThumb ? mediaItem.getThumbUrl() : mediaItem.getUrl();
        if (url == null) {
            return null;
        }

        ImageSize imageSize = getImageSize(mediaItem);
        StringBuilder builder = new StringBuilder(url);
        if (imageSize.getWidth() > 0) {
            builder.append(builder.toString().contains("?") ? "&" : "?");
            builder.append("width=");
            builder.append(imageSize.getWidth());
        }
        if (imageSize.getHeight() > 0) {
            builder.append(builder.toString().contains("?") ? "&" : "?");
            builder.append("height=");
            builder.append(imageSize.getHeight());
        }

        return builder.toString();
    }

    /**
     * Resolves a playable video media item for the current page through
     * VerveUtils.getVideoMediaItem. If none is found, it shows an error dialog listing every media
     * URL and group-item URL so the user sees what was tried. Otherwise it fills the video fields
     * and starts the player.
     */
    private void applyTransitionAnimation() {
        final Object selectedItem = galleryItems.get(currentPosition);

        // first get the MediaItems from the selected Object
        MediaItem mediaItem = null;
        if (selectedItem instanceof ContentItem) {
            mediaItem = VerveUtils.getVideoMediaItem(this, selectedItem);
        } else {
            mediaItem = VerveUtils.getVideoMediaItem(this, selectedItem);
        }

        if (mediaItem == null) {
            // no supported media for this selectedItem
            StringBuilder errorBuilder = new StringBuilder(getString(R.string.error_no_supported_media_formats_available));
            if (selectedItem instanceof ContentItem) {
                // concat all the MediaItems in this ContentItem
                final List<MediaItem> mediaItems = ((ContentItem) selectedItem).getMediaItems();
                for (MediaItem item : mediaItems) {
                    errorBuilder.append("\n\n");
                    errorBuilder.append(item.getUrl());
                    for (final MediaItem groupItem : item.getGroupItems()) {
                        errorBuilder.append("\n\n");
                        errorBuilder.append(groupItem.getUrl());
                    }
                }
            } else {
                // selectedItem is a MediaItem
                final MediaItem item = (MediaItem) selectedItem;
                errorBuilder.append("\n\n");
                errorBuilder.append(item.getUrl());
                for (final MediaItem groupItem : item.getGroupItems()) {
                    errorBuilder.append("\n\n");
                    errorBuilder.append(groupItem.getUrl());
                }
            }
            VerveUtils.showDialogOK(
                getResources().getString(R.string.error_unable_to_play),
                errorBuilder.toString(),
                this
            );
            return;
        }

        // at this point we are ready to play video
        videoUrl = mediaItem.getUrl();
        // The title comes from the page's own ContentItem, or else from the parent contentItem, or
        // else it is null.
        videoTitle = selectedItem instanceof ContentItem ? ((ContentItem) selectedItem).getTitle() : contentItem != null ? contentItem.getTitle() : null;
        videoMimeType = mediaItem.getMediaType();
        videoCaption = mediaItem.getCaption();

        startVideoPlayer();
    }

    /**
     * ContentItem pages use the plain body and MediaItem pages use the media caption; null or
     * one-character text, such as ".", is replaced by the no_caption_available string.
     */
    private String getCaption(int position) {
        final Object selectedItem = galleryItems.get(position);
        String caption = selectedItem instanceof ContentItem ? ((ContentItem) selectedItem).getPlainBody() : ((MediaItem) selectedItem).getCaption();
        return (caption == null || caption.length() < 2) ? getString(R.string.no_caption_available) : caption;
    }

    /**
     * The pager keeps neighbouring pages attached as children, so the page is found by the
     * "image_" + currentPosition tag that instantiateItem sets. If that page is not attached or
     * has no caption panel, nothing changes.
     */
    private void setCaptionState(final captionState newCaptionState) {
        View curentView = null;

        for (int i = 0; i < galleryPager.getChildCount(); i++) {
            View childView = galleryPager.getChildAt(i);
            if (("image_" + currentPosition).equals(childView.getTag())) {
                curentView = childView;
                break;
            }
        }
        if (curentView != null) {
            final TransparentPanel captionPanel = (TransparentPanel) curentView.findViewById(R.id.popup_window);
            if (captionPanel != null) {
                switch (newCaptionState) {
                case SHOW:
                    if (captionVisible) {
                        captionPanel.setVisibility(View.VISIBLE);
                    }
                    break;
                case HIDE:
                    captionPanel.setVisibility(View.GONE);
                    break;
                case SHOW_OR_HIDE:
                    if (captionPanel.getVisibility() != View.VISIBLE) {
                        captionPanel.setVisibility(View.VISIBLE);
                        captionVisible = true;
                    } else {
                        captionPanel.setVisibility(View.GONE);
                        captionVisible = false;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Handles navigation inside the page templates and hides each page's progress indicator once
     * loading ends.
     */
    private class GalleryWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // check if the URL causes a video to play
            if (url.contains("http://playvideo")) {
                applyTransitionAnimation();
            }
            // Returning true for every URL keeps the WebView on the template; only a URL
            // containing the play marker triggers any action.
            return true;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // hide the progress bar after loading content into the webview
            final ViewParent parent = view.getParent();
            if (parent != null) {
                final View progressBar = ((View) parent).findViewById(R.id.progressContainer);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Saves the current page's media and marks it saved locally right after the request, without
     * waiting for a result; the save is reported with a 1-based position. Only regular photo and
     * video galleries save; saved galleries only get their buttons refreshed.
     */
    private void initLiveStreamingItem() {
        int position = currentPosition;
        final Object selectedItem = galleryItems.get(position);
        if (isPhotoGallery) {
            // A photo page is either a ContentItem, whose first media item is saved with the
            // item's body as caption, or a MediaItem saved under the parent contentItem.
            ContentItem item = selectedItem instanceof ContentItem ? (ContentItem) selectedItem : contentItem;
            MediaItem mediaItem = selectedItem instanceof ContentItem ? item.getMediaItems().get(0) : (MediaItem) selectedItem;
            if (selectedItem instanceof ContentItem) {
                mediaItem.setCaption(item.getPlainBody());
            }
            if (!mediaItem.isSaved()) {
                Logger.logDebug("save image - position:" + position);
                // The stored copy uses the default thumbnail size plus the same screen-fit
                // dimensions as the on-screen image.
                ImageSize imageSize = getImageSize(mediaItem);
                VerveApplication.getInstance().getCAPI().saveMedia(mediaItem, VerveUtils.getThumbDefWidth(), VerveUtils.getThumbDefHeight(), imageSize.getWidth(), imageSize.getHeight());
                mediaItem.setSaved(true);
                VerveApplication.getInstance().getCAPI().reportSavingPhoto(displayBlock, item, mediaItem, position + 1);
            }
        } else if (isVideoGallery) {
            // Video galleries save the whole content item, so a MediaItem page here would fail the
            // cast.
            ContentItem item = (ContentItem) selectedItem;
            if (!item.isSaved()) {
                Logger.logDebug("save video - position:" + position);
                VerveApplication.getInstance().getCAPI().saveContent(item, true);
                item.setSaved(true);
                VerveApplication.getInstance().getCAPI().reportSavingVideo(displayBlock, item, position + 1);
            }
        }
        updatePageState(currentPosition);
    }

    /**
     * Unsaves the current media and clears its local flag. In saved galleries the page is also
     * removed: pages are rebuilt, and the activity finishes when the last one is gone. Example:
     * removing index 2 of three leaves two items, so position equals the new size and the log
     * reports a move to the previous page.
     */
    private void removeCurrent() {
        int position = currentPosition;
        final Object selectedItem = galleryItems.get(position);
        // check if the selected item is an image
        if (isPhotoGallery || isSavedPhotos) {
            MediaItem mediaItem = null;
            if (selectedItem instanceof ContentItem) {
                mediaItem = ((ContentItem) selectedItem).getMediaItems().get(0);
            } else {
                mediaItem = (MediaItem) selectedItem;
            }
            if (mediaItem.isSaved()) {
                Logger.logDebug("remove image - position:" + position);
                VerveApplication.getInstance().getCAPI().unsaveMedia(mediaItem);
                mediaItem.setSaved(false);
            }
        } else if (isVideoGallery || isSavedVideos) {
            // check if the selected item is an video
            ContentItem item = (ContentItem) selectedItem;
            if (item.isSaved()) {
                Logger.logDebug("remove video - position:" + position);
                VerveApplication.getInstance().getCAPI().unsaveContent(item, true);
                item.setSaved(false);
            }
        }

        if (isSavedPhotos || isSavedVideos) {
            galleryItems.remove(position);
            // getItemPosition returns POSITION_NONE, so this rebuilds every page and reassigns the
            // "image_" tags to the shifted indexes.
            galleryPager.getAdapter().notifyDataSetChanged();
            if (galleryItems.size() == 0) {
                finish();
                return;
            }

            if (position == galleryItems.size()) {
                Logger.logDebug("galleryPager - after remove - moved to previous position:" + currentPosition);
            } else {
                Logger.logDebug("galleryPager - after remove - stayed at current position:" + currentPosition);
            }

            // The caption is shown again because the rebuilt page at the current index starts with
            // its panel hidden.
            setCaptionState(captionState.SHOW);
        }

        updatePageState(currentPosition);
    }

    /**
     * A ContentItem page plays its first media item with false. A MediaItem page plays under the
     * parent contentItem with true. Without a parent, nothing is started. Any exception from the
     * player hand-off goes to handleVideoError.
     */
    private void startVideoPlayer() {
        if (videoUrl == null) {
            Logger.logWarning("Cannot play video - url:" + videoUrl);
        } else {
                Logger.logDebug("Video trying to play: " + videoUrl);
                // open the video player
               try {
                    final Object selectedItem = galleryItems.get(currentPosition);
                    if (selectedItem instanceof ContentItem) {
                        VerveUtils.playVideoInBlock(new VideoPlayerParams(videoTitle, videoUrl, videoCaption, videoMimeType),
                            this,
                            displayBlock,
                            (ContentItem) selectedItem,
                            ((ContentItem) selectedItem).getMediaItems().get(0),
                            currentPosition + 1, false);
                    } else if (contentItem != null) {
                        VerveUtils.playVideoInBlock(new VideoPlayerParams(videoTitle, videoUrl, videoCaption, videoMimeType),
                            this,
                            displayBlock,
                            contentItem,
                            (MediaItem) selectedItem,
                            currentPosition + 1, true);
                    }
                } catch (Exception e) {
                    handleVideoError(e, videoUrl);
                }
        }
    }

    /**
     * Opens the URL in a browser through ShareManager when URLUtil considers it valid; otherwise
     * it shows a video error dialog.
     */
    private void handleVideoError(final Exception e, final String videoUrl) {
        Logger.logWarning("Video player error", e);
        // fall back to opening the url directly
        if (URLUtil.isValidUrl(videoUrl)) {
            ShareManager.getInstance().openBrowser(videoUrl, this);
        } else {
            VerveUtils.showDialogOK(getString(R.string.video_error),
                            getString(R.string.video_error_not_valid_url), this);
        }
    }

    /**
     * Reads galleryItems directly, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class GalleryAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return galleryItems.size();
        }

        @Override
        public void startUpdate(final ViewGroup container) {
        }

        @Override
        public void finishUpdate(final ViewGroup container) {
        }

        @Override
        public int getItemPosition(final Object object) {
            // Always returning POSITION_NONE makes the pager destroy and re-create every page on
            // notifyDataSetChanged, rather than reuse pages whose index may have shifted.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            Logger.logDebug("galleryPager - destroyItem - position:" + position);
            container.removeView((View) object);
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved; pages are rebuilt from galleryItems after recreation.
            return null;
        }

        @Override
        public void restoreState(final Parcelable state, final ClassLoader loader) {
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            Logger.logDebug("galleryPager - instantiateItem - position:" + position);
            // create a new instance of the view
            View view = getLayoutInflater().inflate(R.layout.mixed_media_item, null);

            // get the webview from the view
            final WebView webView = (WebView) view.findViewById(R.id.webView);

            // Lollipop webview changes
            VerveUtils.handleLollipopWebViewChanges(webView);

            // configure webview
            webView.getSettings().setUseWideViewPort(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.setBackgroundColor(ContextCompat.getColor(container.getContext(), R.color.appv2_gallery_background));
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);

            // setup client to handle url changes
            webView.setWebViewClient(new GalleryWebViewClient());

            final TransparentPanel captionPanel = (TransparentPanel) view.findViewById(R.id.popup_window);
            // Only the first page built at the starting position keeps its panel according to
            // captionVisible; every other page starts hidden and is shown by SHOW when the pager
            // goes idle.
            if (currentPosition == position && initialCaptionPending) {
                initialCaptionPending = false;
                if (!captionVisible) {
                    captionPanel.setVisibility(View.GONE);
                }
            } else {
                captionPanel.setVisibility(View.GONE);
            }

            // update caption
            TextView captionText = (TextView) view.findViewById(R.id.txtcaption);
            int fontSize = SettingsManager.getInstance().getFontSize().getWebSize();
            // When the font setting equals the second preset's web size, captions use 18 dip; any
            // other setting's web size is used directly as the dip size.
            int targetFontSize = (fontSize == SettingsManager.FontSize.FONT_SIZES[1].getWebSize()) ? 18 : fontSize;
            captionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, targetFontSize);
            String caption = getCaption(position);
            captionText.setText(caption);

            // getCaption substitutes a resource string for short captions, so this branch depends
            // on that string being non-empty.
            if (!TextUtils.isEmpty(caption)) {
                // Toggles on finger lift and returns false, so the WebView still receives the
                // touch for its own handling.
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, final MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            setCaptionState(captionState.SHOW_OR_HIDE);
                        }
                        return false;
                    }
                });
                captionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        setCaptionState(captionState.SHOW_OR_HIDE);
                    }
                });
            } else {
                setCaptionState(captionState.HIDE);
            }

            // Loading starts before the view is tagged and added, and can finish asynchronously
            // for saved photos.
            loadFullImage(webView, captionPanel, position);

            // setCaptionState finds the page by this tag.
            view.setTag("image_" + position);

            // add view to the container
            container.addView(view);

            return view;
        }

        /**
         * Saved-photo pages first ask for a local full-image path at the screen-fit size; success
         * and failure both end in loadPreviewHtml, with a null path on failure. Other galleries go
         * straight to the template. The media-list callbacks are left empty because this request
         * only needs the path callbacks.
         */
        private void loadFullImage(final WebView webView, final View captionPanel, final int position) {
            if (isSavedPhotos) {
                MediaItem mediaItem = (MediaItem) galleryItems.get(position);
                ImageSize imageSize = getImageSize(mediaItem);
                VerveApplication.getInstance().getCAPI().getFullImagePath(new MediaListener() {
                    @Override
                    public void onMediaRecieved(final List<MediaItem> mediaItems) {
                    }

                    @Override
                    public void onMediaFailed(final VerveError error) {
                    }

                    @Override
                    public void onFullImagePathRecieved(final String fullImagePath) {
                        loadPreviewHtml(webView, captionPanel, position, fullImagePath);
                    }

                    @Override
                    public void onFullImagePathFailed(final Exception e) {
                        loadPreviewHtml(webView, captionPanel, position, null);
                    }
                }, mediaItem.getUrl(), imageSize.getWidth(), imageSize.getHeight());
            } else {
                loadPreviewHtml(webView, captionPanel, position, null);
            }
        }

        private void loadPreviewHtml(final WebView webView, final View captionPanel, final int position, final String fullImagePath) {
            // get MediaItem for the current position
            final Object selectedItem = galleryItems.get(position);
            final MediaItem mediaItem;
            if (selectedItem instanceof ContentItem) {
                mediaItem = ((ContentItem) selectedItem).getMediaItems().get(0);
            } else {
                mediaItem = (MediaItem) selectedItem;
            }

            // load the HTML template
            String html = VerveUtils.readAsset("v2_image_preview.html");
            if (mediaItem.getMediaType().startsWith("image/")) {
                html = html.replace("###ISVIDEO###", "none");
                if (isSavedPhotos && fullImagePath != null) {
                    html = html.replace("###PHOTOURL###", "file://" + fullImagePath);
                } else {
                    String mediaUrl = getMediaUrl(mediaItem, false);
                    if (mediaUrl != null) {
                        html = html.replace("###PHOTOURL###", mediaUrl);
                    }
                }
            } else {
                html = html.replace("###ISVIDEO###", "block");
                if (isSavedPhotos && fullImagePath != null) {
                    html = html.replace("###PHOTOURL###", "file://" + fullImagePath);
                } else {
                    String mediaUrl = getMediaUrl(mediaItem, true);
                    if (mediaUrl != null) {
                        html = html.replace("###PHOTOURL###", mediaUrl);
                    }
                }
            }

            // The base URL from resources lets relative references inside the template resolve.
            webView.loadDataWithBaseURL(getString(R.string.template_base_url), html, "text/html", "utf-8", null);

            // Queries the saved status asynchronously. The buttons are refreshed only if the user
            // is still on this page, because the answer can arrive after paging away.
            VerveApplication.getInstance().getCAPI().isMediaSaved(new IsMediaSavedListener() {
                @Override
                public void isMediaSaved(boolean isMediaSaved) {
                    // update media item status
                    mediaItem.setSaved(isMediaSaved);

                    // if the position hasn't change and we are still on the same page, update the page logic
                    if (currentPosition == position) {
                        updatePageState(currentPosition);
                    }
                }
            }, mediaItem.getUrl());
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // instantiateItem returns the page view itself as the key object, so an identity check
            // is enough.
            return view == object;
        }
    }

    /**
     * Request code 1500 matches the one onRequiresLogin uses for the login Intent. OK re-runs
     * authorization; cancel finishes the gallery through onLoginFailed. Other result codes are
     * ignored.
     */
    @Override
    public void onVActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1500) {
            if (resultCode == RESULT_OK) {
                onLoginSuccess();
            } else if (resultCode == RESULT_CANCELED) {
                onLoginFailed(new IllegalStateException("login failed"));
            }
        }
    }

///// Paywall implementation - start

    private void initPaywall(final UserPreferences userPreferences) {
        // The Handler is bound to the creating thread, which is the UI thread here, so
        // authorization runs there after the delay.
        handler = new Handler();
        paywallHandler = PaywallUtils.createPaywallHandler();
        paywallHandler.init(this);
    }

    private void releasePaywall() {
        if (paywallActive) {
            // Drops any pending authorization runnable so it cannot run after destruction.
            handler.removeCallbacksAndMessages(null);
            paywallHandler.deInit();
        }
    }

    /**
     * Only ContentItem pages are authorized, and only while the paywall is active. MediaItem pages
     * and inactive paywalls report success at once. Example: swiping across three pages within 500
     * ms cancels the first two requests, so only the last page is authorized.
     */
    private void authorizeCurrent(final Object selectedItem) {
        ContentItem authorizedItem = selectedItem instanceof ContentItem ? (ContentItem) selectedItem : null;
        if (paywallActive && authorizedItem != null) {
            // debounce authorization while paging
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    paywallHandler.authorizeContent(displayBlock, authorizedItem, MixedMediaActivity.this);
                }
            }, AUTHORIZE_DELAY_MS);
        } else {
            onAuthorizeContentSuccess();
        }
    }

    @Override
    public void onAuthorizeContentSuccess() {
    }

    @Override
    public void onAuthorizeContentFailed(final Exception e) {
        // Any authorization failure is treated as needing a login.
        onRequiresLogin();
    }

    @Override
    public void onRequiresLogin() {
        // Requests that arrive while paused are dropped; onVResume authorizes again, so the check
        // repeats when the user returns.
        if (paused) {
            return;
        }
        // USE_LOGIN lets the paywall handler log in itself; USE_LOGIN_INTENT starts a login screen
        // whose result returns through onVActivityResult. Any other approach does nothing.
        switch (paywallHandler.getLoginApproach()) {
        case USE_LOGIN:
            paywallHandler.login(this);
            break;
        case USE_LOGIN_INTENT:
            startActivityForResult(paywallHandler.getLoginIntent(), 1500);
            break;
        }
    }

    @Override
    public void onLoginSuccess() {
        // After a login, the page the user is on now is authorized again.
        authorizeCurrent(galleryItems.get(currentPosition));
    }

    @Override
    public void onLoginFailed(final Exception e) {
        // A failed or cancelled login closes the gallery rather than show content that needs
        // authorization.
        finish();
    }

///// Paywall implementation - end

}
