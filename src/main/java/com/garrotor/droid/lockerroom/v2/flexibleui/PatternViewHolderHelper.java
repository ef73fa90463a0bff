/*
 * Maps configured layout names such as "title-over-photo" to integer view types and back, resolves
 * them to Android layout resources, and builds the view holder that matches a list cell. A layout
 * string goes through viewType to get an int. getViewHolder passes that int to inflateItemView,
 * which turns it back into a string with getString, swaps hyphens for underscores and looks the
 * layout up by name, then wraps the inflated view in a holder class chosen by the same int.
 * getCellImageURL and getBodyText prepare a cell's image URL and trimmed body text, and
 * initViewActions wires a content item's save, unsave and share buttons. Every member is static
 * and the only shared data are constants.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.ShareManager;
import com.garrotor.droid.lockerroom.v2.DetailsActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.AdViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.BodyBelowPhotoViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.InfoItemViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.PhotoOnlyViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.SearchOnlineViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.SquarishWithTitleViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TallWithBodyViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TextOnlyTallWithBodyViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TextOnlyViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TextOnlyWithBodyUnderlinedViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TextOnlyWithBodyViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.ThumbnailViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.ThumbnailWithBodyViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TitleBelowPhotoViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TitleOverPhotoUnderlinedDetailsViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TitleOverPhotoViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TitleOverPhotoViewUnderlinedHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TitlePhotoBaseViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.VerveViewHolder;

/**
 * responsibility of this class is to provide different ViewHolders based on given layout.
 */
public class PatternViewHolderHelper {

    /**
     * helper class which holds static view types.
     */
    public static class ViewType {
        /**
         * Every number from 0 to 21 appears exactly once across the public constants here and the
         * package-private ones below (9, 11, 14, 15, 18, 19). Values must stay distinct, because
         * getString and getViewHolder switch on them and duplicate case labels do not compile.
         */
        public static final int TITLE_OVER_PHOTO = 0;
        public static final int TITLE_BELOW_PHOTO = 1;
        public static final int THUMBNAIL_ON_RIGHT = 2;
        public static final int THUMBNAIL_ON_RIGHT_WITH_BODY = 3;
        public static final int THUMBNAIL_ON_LEFT = 4;
        public static final int THUMBNAIL_ON_LEFT_WITH_BODY = 5;
        public static final int PHOTO_ONLY = 6;
        public static final int TEXT_ONLY = 7;
        public static final int TEXT_ONLY_WITH_BODY = 8;
        public static final int TEXT_ONLY_UNDERLINED_WITH_DETAILS = 10;
        public static final int TITLE_OVER_PHOTO_UNDERLINED = 12;
        public static final int TITLE_OVER_PHOTO_UNDERLINED_WITH_DETAILS = 13;
        public static final int BODY_BELOW_PHOTO = 16;
        public static final int LOAD_MORE_VIEW = 17;
        public static final int TEXT_ONLY_WITH_BODY_UNDERLINED = 20;
        public static final int ADVIEW_PLACEHOLDER = 21;

        /**
         * Configured layout names. getLayout turns each into a layout resource name by replacing
         * hyphens with underscores, so "title-over-photo" must have a matching title_over_photo
         * layout. CSS_ADVIEW_PLACEHOLDER already uses underscores and passes through unchanged.
         */
        static final String CSS_TITLE_OVER_PHOTO = "title-over-photo";
        static final String CSS_TITLE_BELOW_PHOTO = "title-below-photo";
        static final String CSS_THUMBNAIL_ON_RIGHT = "thumbnail-on-right";
        static final String CSS_THUMBNAIL_ON_RIGHT_WITH_BODY = "thumbnail-on-right-with-body";
        static final String CSS_THUMBNAIL_ON_LEFT = "thumbnail-on-left";
        static final String CSS_THUMBNAIL_ON_LEFT_WITH_BODY = "thumbnail-on-left-with-body";
        static final String CSS_PHOTO_ONLY = "photo-only";
        static final String CSS_TEXT_ONLY = "text-only";
        static final String CSS_TEXT_ONLY_WITH_BODY = "text-only-with-body";
        static final String CSS_TEXT_ONLY_TALL_WITH_BODY = "text-only-tall-with-body";
        static final String CSS_TEXT_ONLY_UNDERLINED_WITH_DETAILS = "text-only-underlined-with-details";
        static final String CSS_TALL_WITH_BODY = "tall-with-body";
        static final String CSS_TITLE_OVER_PHOTO_UNDERLINED = "title-over-photo-underlined";
        static final String CSS_TITLE_OVER_PHOTO_UNDERLINED_WITH_DETAILS= "title-over-photo-underlined-with-details";
        static final String CSS_SQUARISH_WITH_TITLE_ABOVE = "squarish-with-title-above";
        static final String CSS_SQUARISH_WITH_TITLE_BELOW = "squarish-with-title-below";
        static final String CSS_BODY_BELOW_PHOTO = "body-below-photo";
        static final String CSS_TEXT_ONLY_WITH_BODY_UNDERLINED = "text-only-with-body-underlined";
        static final String CSS_ADVIEW_PLACEHOLDER = "list_adview_placeholder";

        /**
         * These are package-private, unlike the public types above, but they are still returned by
         * viewType and handled by getViewHolder.
         */
        static final int TEXT_ONLY_TALL_WITH_BODY_TYPE = 9;
        static final int TALL_WITH_BODY = 11;

        static final int SQUARISH_WITH_TITLE_ABOVE = 14;
        static final int SQUARISH_WITH_TITLE_BELOW = 15;

        /**
         * No layout string maps to these two, so viewType never returns them; callers must pass
         * the int directly. inflateItemView gives them fixed layouts instead of a css name.
         */
        static final int INFO_VIEW_ALT = 18;
        static final int SEARCH_ONLINE = 19;

        /**
         * helper method which return the view type based on the css layout provided.
         * @param string view layout string
         * @return int which represents the view type
         */
        public static int viewType(String string){
            // The constant goes on the left of each equals call, so a null argument simply fails
            // every test and falls through to -1.
            if (CSS_TITLE_OVER_PHOTO.equals(string)) {
                return TITLE_OVER_PHOTO;
            }
            if (CSS_TITLE_BELOW_PHOTO.equals(string)) {
                return TITLE_BELOW_PHOTO;
            }
            if (CSS_THUMBNAIL_ON_RIGHT.equals(string)) {
               return THUMBNAIL_ON_RIGHT;
            }
            if (CSS_THUMBNAIL_ON_RIGHT_WITH_BODY.equals(string)) {
                return THUMBNAIL_ON_RIGHT_WITH_BODY;
            }
            if (CSS_THUMBNAIL_ON_LEFT.equals(string)) {
                return THUMBNAIL_ON_LEFT;
            }
            if (CSS_THUMBNAIL_ON_LEFT_WITH_BODY.equals(string)) {
                return THUMBNAIL_ON_LEFT_WITH_BODY;
            }
            if (CSS_PHOTO_ONLY.equals(string)) {
                return PHOTO_ONLY;
            }
            if (CSS_TEXT_ONLY.equals(string)) {
               return TEXT_ONLY;
            }
            if (CSS_TEXT_ONLY_WITH_BODY.equals(string)) {
                return TEXT_ONLY_WITH_BODY;
            }
            if (CSS_TEXT_ONLY_TALL_WITH_BODY.equals(string)) {
                return TEXT_ONLY_TALL_WITH_BODY_TYPE;
            }
            if (CSS_TEXT_ONLY_UNDERLINED_WITH_DETAILS.equals(string)) {
                return TEXT_ONLY_UNDERLINED_WITH_DETAILS;
            }

            if (CSS_TALL_WITH_BODY.equals(string)) {
                return TALL_WITH_BODY;
            }

            if (CSS_TITLE_OVER_PHOTO_UNDERLINED.equals(string)) {
                return TITLE_OVER_PHOTO_UNDERLINED;
            }
            if(CSS_TITLE_OVER_PHOTO_UNDERLINED_WITH_DETAILS.equals(string)) {
                return TITLE_OVER_PHOTO_UNDERLINED_WITH_DETAILS;
            }

            if (CSS_SQUARISH_WITH_TITLE_ABOVE.equals(string)) {
                return SQUARISH_WITH_TITLE_ABOVE;
            }

            if (CSS_SQUARISH_WITH_TITLE_BELOW.equals(string)) {
                return SQUARISH_WITH_TITLE_BELOW;
            }

            if (CSS_BODY_BELOW_PHOTO.equals(string)) {
                return BODY_BELOW_PHOTO;
            }

            if(CSS_TEXT_ONLY_WITH_BODY_UNDERLINED.equals(string)) {
                return TEXT_ONLY_WITH_BODY_UNDERLINED;
            }

            if(CSS_ADVIEW_PLACEHOLDER.equals(string)) {
                return ADVIEW_PLACEHOLDER;
            }

            // Unknown names, including null and "", end here. -1 matches no case in getViewHolder,
            // so such a cell gets the warning and a text-only holder.
            return -1;
        }

        /**
         * helper method which return the css layout based on the view type provided.
         * @param viewType int which represents the view type
         * @return css layout, or null for view types without one
         */
        public static String getString(int viewType) {
            // This is not a strict inverse of viewType. Both thumbnail "with body" types return
            // the plain thumbnail name, SEARCH_ONLINE returns the text-only name, and
            // LOAD_MORE_VIEW, INFO_VIEW_ALT and unknown ints return null.
            switch (viewType) {
                case TITLE_OVER_PHOTO: return CSS_TITLE_OVER_PHOTO;
                case TITLE_BELOW_PHOTO: return CSS_TITLE_BELOW_PHOTO;
                case THUMBNAIL_ON_RIGHT: return CSS_THUMBNAIL_ON_RIGHT;
                case THUMBNAIL_ON_RIGHT_WITH_BODY: return CSS_THUMBNAIL_ON_RIGHT;
                case THUMBNAIL_ON_LEFT: return CSS_THUMBNAIL_ON_LEFT;
                case THUMBNAIL_ON_LEFT_WITH_BODY: return CSS_THUMBNAIL_ON_LEFT;
                case PHOTO_ONLY: return CSS_PHOTO_ONLY;
                case TEXT_ONLY: return CSS_TEXT_ONLY;
                case TEXT_ONLY_WITH_BODY: return CSS_TEXT_ONLY_WITH_BODY;
                case TEXT_ONLY_TALL_WITH_BODY_TYPE: return CSS_TEXT_ONLY_TALL_WITH_BODY;
                case TALL_WITH_BODY: return CSS_TALL_WITH_BODY;
                case TEXT_ONLY_UNDERLINED_WITH_DETAILS: return CSS_TEXT_ONLY_UNDERLINED_WITH_DETAILS;
                case TITLE_OVER_PHOTO_UNDERLINED: return CSS_TITLE_OVER_PHOTO_UNDERLINED;
                case TITLE_OVER_PHOTO_UNDERLINED_WITH_DETAILS: return CSS_TITLE_OVER_PHOTO_UNDERLINED_WITH_DETAILS;
                case SQUARISH_WITH_TITLE_ABOVE: return CSS_SQUARISH_WITH_TITLE_ABOVE;
                case SQUARISH_WITH_TITLE_BELOW: return CSS_SQUARISH_WITH_TITLE_BELOW;
                case BODY_BELOW_PHOTO: return CSS_BODY_BELOW_PHOTO;
                case TEXT_ONLY_WITH_BODY_UNDERLINED: return CSS_TEXT_ONLY_WITH_BODY_UNDERLINED;
                case ADVIEW_PLACEHOLDER: return CSS_ADVIEW_PLACEHOLDER;
                case SEARCH_ONLINE: return CSS_TEXT_ONLY;
            }
            return null;
        }
    }

    /**
     * helper method to provide cell image url based on the provided data.
     * @param itemIn obect that could be ContentItem or MediaItem
     * @param isSquarish set to true when the image is portrait
     * @return thumbnail url of the item's media, or null if there is none
     */
    public static String getCellImageURL(Object itemIn, int width, int height, boolean[] isSquarish) {
        // Stays null when itemIn is null, is neither a ContentItem nor a MediaItem, or has no
        // usable media item.
        String thumbUrl = null;
        if (itemIn != null) {
            MediaItem m = null;
            // For a ContentItem, the media item to use comes from
            // VerveUtils.getMediaItemWithThumbUrl; a MediaItem is used as is.
            if (itemIn instanceof ContentItem) {
                m = VerveUtils.getMediaItemWithThumbUrl((ContentItem)itemIn);
            } else if (itemIn instanceof MediaItem) {
                m = (MediaItem)itemIn;
            }
            if (m != null) {
                // Only a strictly taller-than-wide image counts as portrait. For example, 600x800
                // takes this branch, while 800x800 and 800x600 use the requested width and height.
                if (m.getHeight() > m.getWidth()) {
                    // isSquarish is an out-parameter holding at least one element. It is only ever
                    // set to true here and never reset to false, so the caller must initialise it
                    // before the call.
                    isSquarish[0] = true; // this is portrait image so we will crop the image on the grid
                    // A width of 0 is passed so only the height constrains the thumbnail, and the
                    // false flag differs from the landscape branch.
                    thumbUrl = VerveUtils.getThumbUrl(m, 0, height, false); // preserve aspect ratio
                } else {
                    thumbUrl = VerveUtils.getThumbUrl(m, width, height, true);
                }
            }
        }
        return thumbUrl;
    }

    /**
     * helper method which returns the provided body text based on the max numbers of characters provided.
     */
    public static String getBodyText(Object itemIn, PatternViewsHandler.CellSpecs cellSpec, int bodyPlainMaxChars) {
        // Starts empty, so an item of any other type, including null, yields "" after trimming.
        String bodyText = "";
        if (itemIn instanceof ContentItem) {
            bodyText = ((ContentItem)itemIn).getPlainBody();
        }else if (itemIn instanceof MediaItem) {
            bodyText = ((MediaItem)itemIn).getCaption();
        }

        // Without an image the limit is simply bodyPlainMaxChars. Math.min keeps substring inside
        // the text, so shorter text is returned whole.
        if (!cellSpec.hasImage) {
            bodyText = bodyText.substring(0, Math.min(bodyPlainMaxChars, bodyText.length()));
        } else {
            // With an image, the limit shrinks by the ratio of cell width to image width,
            // truncated to an int before dividing. For example, a cell width of 300, an image
            // width of 100 and a 120-char limit give 3.0, then 3, then 40 characters.
            double percentage = Double.valueOf((double)cellSpec.width/cellSpec.imageWidth);
            int suggestedLength = bodyPlainMaxChars / (int) percentage;
            bodyText = bodyText.substring(0, Math.min(suggestedLength, bodyText.length()));
        }
        return bodyText;
    }

    /**
     * Converts a configured layout name into an Android resource name, since resource names cannot
     * contain hyphens. null or "" is returned unchanged.
     */
    private static String toResourceName(String string) {
        String ret=string;
        if(!TextUtils.isEmpty(string)) {
            ret=string.replace("-", "_");
        }
        return ret;
    }

    /**
     * helper method which provide the view layout id.
     * @param string css layout type as a string
     * @return integer which represent view layout id. If error -1 will be returned
     */
    public static int getLayout(Context context, String string) {
        // Stays -1 only when getIdentifier throws. A name with no matching layout makes
        // getIdentifier return 0, and that 0 is returned as is.
        int layoutType = -1;
        try {
            layoutType = context.getResources().getIdentifier(toResourceName(string), "layout", context.getPackageName());
        } catch (Exception e) {
            // The failure is logged through the application's event logger rather than rethrown,
            // so callers only see the -1.
            VerveApplication.getInstance().getEventLogger().logErrorContent("PatternViewHolderHelper-getLayout", "Configured css Layout is not supported: "+e.getMessage());
        }
        return layoutType;
    }

    /**
     * Resolves the layout for a view type. The info, load-more and search rows use fixed layouts;
     * every other type goes through its css name, or the text-only layout when it has none.
     */
    private static View inflateItemView(ViewGroup parent, int type) {
        Context context=parent.getContext();
        int id=0;

        // Info, load-more and search rows ignore css names and use fixed layouts. LOAD_MORE_VIEW
        // and INFO_VIEW_ALT share one layout and, in getViewHolder, one holder class.
        switch(type) {
            case ViewType.SEARCH_ONLINE:
                id=R.layout.search_online_item;
                break;
            case ViewType.LOAD_MORE_VIEW:
            case ViewType.INFO_VIEW_ALT:
                id=R.layout.pattern_info_view;
                break;
            default: {
                String layoutString = ViewType.getString(type);
                // getString returns null for ints it does not know, so an unknown type still
                // inflates a real layout here.
                if (layoutString == null) {
                    layoutString = ViewType.CSS_TEXT_ONLY;
                }
                id=getLayout(context, layoutString);
            }
        }

        // Inflates against parent so the parent's layout params apply, but passes false so the
        // view is not attached yet. The caller's container adds it later.
        return LayoutInflater.from(context).inflate(id, parent,false);
    }

    /**
     * method which will provide a new VerveViewHolder, depending on the view type
     * provided as argument.
     * @param parent view group
     * @param listener listener listener of the view updates
     * @param viewType int which represents the view type
     * @return new created VerveViewHolder
     */
    public static VerveViewHolder getViewHolder(ViewGroup parent, TitlePhotoBaseViewHolder.ViewUpdateListener listener, int viewType) {
        // Inflation happens before the holder is chosen. The view type therefore decides both the
        // layout and the holder class, and the two must agree on the views inside the layout.
        View itemView = inflateItemView(parent, viewType);
        VerveViewHolder viewHolder=null;

        // Several types share a holder class and differ only in layout: left and right thumbnails,
        // the two squarish variants, the two underlined-with-details variants, and info and
        // load-more. Only the photo and title holders receive the update listener.
        switch (viewType) {
            case ViewType.TITLE_OVER_PHOTO:viewHolder=new TitleOverPhotoViewHolder(itemView, listener);break;
            case ViewType.TITLE_BELOW_PHOTO:viewHolder=new TitleBelowPhotoViewHolder(itemView, listener);break;
            case ViewType.THUMBNAIL_ON_RIGHT:
            case ViewType.THUMBNAIL_ON_LEFT: viewHolder=new ThumbnailViewHolder(itemView);break;
            case ViewType.THUMBNAIL_ON_RIGHT_WITH_BODY:
            case ViewType.THUMBNAIL_ON_LEFT_WITH_BODY: viewHolder=new ThumbnailWithBodyViewHolder(itemView);break;
            case ViewType.PHOTO_ONLY: viewHolder=new PhotoOnlyViewHolder(itemView);break;
            case ViewType.TEXT_ONLY: viewHolder=new TextOnlyViewHolder(itemView);break;
            case ViewType.TEXT_ONLY_WITH_BODY: viewHolder=new TextOnlyWithBodyViewHolder(itemView);break;
            case ViewType.TEXT_ONLY_TALL_WITH_BODY_TYPE: viewHolder=new TextOnlyTallWithBodyViewHolder(itemView);break;
            case ViewType.TEXT_ONLY_UNDERLINED_WITH_DETAILS:
            case ViewType.TITLE_OVER_PHOTO_UNDERLINED_WITH_DETAILS:
                viewHolder = new TitleOverPhotoUnderlinedDetailsViewHolder(itemView, listener);
                break;

            case ViewType.TALL_WITH_BODY:viewHolder=new TallWithBodyViewHolder(itemView, listener);break;
            case ViewType.TITLE_OVER_PHOTO_UNDERLINED: viewHolder=new TitleOverPhotoViewUnderlinedHolder(itemView, listener);break;
            case ViewType.SQUARISH_WITH_TITLE_ABOVE:
            case ViewType.SQUARISH_WITH_TITLE_BELOW:
                viewHolder=new SquarishWithTitleViewHolder(itemView, listener);
                break;

            case ViewType.BODY_BELOW_PHOTO:
                viewHolder=new BodyBelowPhotoViewHolder(itemView, listener);
                break;

            case ViewType.TEXT_ONLY_WITH_BODY_UNDERLINED:
                viewHolder=new TextOnlyWithBodyUnderlinedViewHolder(itemView);
                break;

            case ViewType.INFO_VIEW_ALT:
            case ViewType.LOAD_MORE_VIEW:viewHolder=new InfoItemViewHolder(itemView);break;
            case ViewType.SEARCH_ONLINE:viewHolder=new SearchOnlineViewHolder(itemView);break;

            case ViewType.ADVIEW_PLACEHOLDER:
                viewHolder=new AdViewHolder(itemView);
                break;
            // Reached only for ints with no case above. The text-only layout is inflated again
            // here, replacing the view from inflateItemView, so the holder always matches a
            // text-only layout.
            default: Logger.logWarning("invalid View holder type, defaulting to text only");
                itemView=LayoutInflater.from(parent.getContext()).inflate(getLayout(parent.getContext(),ViewType.getString(ViewType.TEXT_ONLY)), parent, false);
                viewHolder= new TextOnlyViewHolder(itemView);
        }
        return viewHolder;
    }

    /**
     * Binds a content item to its save, unsave and share views. Because both click listeners
     * capture the current item, calling this again on reused views rebinds them to the new item.
     */
    public static void initViewActions(final ContentItem item, final DisplayBlock displayBlock, final View save, final View unSave, final View share, final VerveFragmentActivity activity){
        // Exactly one of save and unSave is visible, chosen by the item's saved state. The
        // handlers in DetailsActivity receive both views so they can flip them after a click.
        if (item.isSaved()){
            unSave.setVisibility(View.VISIBLE);
            save.setVisibility(View.GONE);
        }else{
            unSave.setVisibility(View.GONE);
            save.setVisibility(View.VISIBLE);
        }
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DetailsActivity.onSaveItemClicked(item, displayBlock, save, unSave);
            }
        });

        unSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DetailsActivity.onRemoveItemClicked(item, displayBlock, save, unSave);
            }
        });
        // The share button shows only when DetailsActivity.isShareActionVisible allows it for this
        // item. Sharing runs through ShareManager with the activity's support fragment manager.
        if(DetailsActivity.isShareActionVisible(item)) {
            share.setVisibility(View.VISIBLE);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShareManager.getInstance().share(activity.getSupportFragmentManager(),
                            displayBlock,
                            item);
                }
            });
        } else {
            share.setVisibility(View.GONE);
            // Clearing the listener keeps a hidden share view from holding a callback for this
            // item.
            share.setOnClickListener(null);
        }
    }
}
