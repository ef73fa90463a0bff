/*
 * Shows breaking-news bars in a RecyclerView, in a CLASSIC, TICKER or STACKED style read from
 * VerveUtils. setItems takes the raw API list, filters it into the visible dataHolders and
 * notifies the view. For TICKER and CLASSIC that is at most one unseen item; for STACKED, every
 * unseen titled item is merged with what is already on screen. onCreateViewHolder picks a layout
 * by type and orientation, and onBindViewHolder fills in the title, label and colours. Taps go
 * through viewHolderClickListener, which opens details or a browser, or shows a paywall dialog.
 * Close marks the item as seen, and the AnimationBuilder callback removes it from dataHolders.
 */
package com.garrotor.droid.lockerroom.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.ads.VerveAdUtils;
import com.garrotor.droid.lockerroom.managers.ContentApiManager;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.BrowserActivity;
import com.garrotor.droid.lockerroom.v2.DetailsActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSElement;
import com.garrotor.droid.lockerroom.v2.flexibleui.ColorHelper;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssLinearLayout;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssRelativeLayout;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssScalableTextView;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.ripple.RippleHelper;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.ripple.RoundRectangleDrawable;
import com.garrotor.droid.lockerroom.v2.paywall.verve.VervePaywallLoginHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Breaking news list adapter
 * Filters logic for show stack or ticker by settings values
 */

public class BreakingNewsListAdapter extends RecyclerView.Adapter<BreakingNewsListAdapter.BreakingNewsViewHolder> {
    /**
     * formatTitle keeps the first 39 characters and appends "...", so a 50-character label becomes
     * 42 characters long.
     */
    private static final int maxTitleLength = 40;
    /**
     * Label used by formatTitle when its input is null or empty.
     */
    private static final String defaultTitle = "BREAKING NEWS";

    /**
     * Must be an Activity, because the constructor casts it. It is also used to start activities
     * and show dialogs.
     */
    private Context context;
    /**
     * Replaced on every setItems call, even when the data later proves unusable. It is read on tap
     * to build the list of items handed to DetailsActivity.
     */
    private List<ContentApiManager.BreakingContent> breakingContents; // simple list for breaking news

    /**
     * Array list contains:
     * only that elements which are visible for device user
     * <p/>
     * If {@link #displayType} equals TICKER or CLASSIC, this
     * list contains only one element, if {@link #displayType} equals STACKED
     * this list can show more than one breaking news element.
     */
    private ArrayList<DataHolder> dataHolders;
    /**
     * May be null. It is called at the end of every setItems call, on every path, and after each
     * close click.
     */
    private OnChange changeListener;
    /**
     * A quarter of the screen width (1080 px gives 270), applied only to the CLASSIC block-name
     * view.
     */
    private int maxBlockNameWidth = 0;

    /**
     * Read once, so the layout, binding and close behaviour stay fixed for this adapter's
     * lifetime.
     */
    private final VerveUtils.BreakingNewsDisplayOrientation displayOrientation = VerveUtils.getBreakingNewsDisplayStyle();
    private final VerveUtils.BreakingNewsDisplayType displayType = VerveUtils.getBreakingNewsDisplayType();
    /**
     * When false, every holder hides its close button.
     */
    private final boolean closeButtonAllowed = VerveUtils.breakingNewsAllowClose();
    private EventLogger eventLogger;

    /**
     * The Activity cast here throws if context is not an Activity. The event logger is fetched
     * once and reused for warnings and errors.
     */
    public BreakingNewsListAdapter(Context context, OnChange changeListener) {
        this.context = context;
        breakingContents = new ArrayList<>();
        dataHolders = new ArrayList<>();
        this.changeListener = changeListener;
        maxBlockNameWidth = VerveUtils.getScreenWidth((Activity) context) / 4;
        eventLogger = VerveApplication.getInstance().getEventLogger();
        eventLogger.logDebugConfig("BreakingNewsListAdapter", "DISPLAY_ORIENTATION: " + displayOrientation.name() + ", DISPLAY_TYPE: " + displayType.name() + ", showXButton: " + closeButtonAllowed);
    }

    /**
     * There is only one view type. CLASSIC inflates the ticker layout, and TICKER or STACKED
     * inflate the horizontal or vertical layout according to the orientation.
     */
    @Override
    public BreakingNewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        if (displayType.equals(VerveUtils.BreakingNewsDisplayType.CLASSIC)) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.breaking_news_ticker, parent, false);
        } else if (displayType.equals(VerveUtils.BreakingNewsDisplayType.TICKER) || displayType.equals(VerveUtils.BreakingNewsDisplayType.STACKED)) {
            if (displayOrientation.equals(VerveUtils.BreakingNewsDisplayOrientation.HORIZONTAL)) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.breaking_news_horizontal, parent, false);
            } else if (displayOrientation.equals(VerveUtils.BreakingNewsDisplayOrientation.VERTICAL)) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.breaking_news_vertical, parent, false);
            }
        }
        // Every holder shares the single viewHolderClickListener, so its taps resolve positions
        // against dataHolders.
        return new BreakingNewsViewHolder(v, viewHolderClickListener);
    }

    @Override
    public void onBindViewHolder(BreakingNewsViewHolder holder, int position) {
        DataHolder dataHolder = dataHolders.get(position);
        // A holder with a missing block or item returns early, so the views keep whatever a
        // previous bind left in them.
        if (dataHolder.getDisplayBlock() == null || dataHolder.getContentItem() == null) {
            eventLogger.logWarningContent("BreakingNewsListAdapter-onBindViewHolder", "Breaking news item error. Problematic item will not be shown!");
            return;
        }

        // CONTENT LOGIC (BODY, LINK, BOTH)
        if (hasContentItemBody(dataHolder.getContentItem()) || hasContentItemLink(dataHolder.getContentItem())) {
            holder.arrowImage.setVisibility(View.VISIBLE);
        } else {
            holder.arrowImage.setVisibility(View.GONE);
        }

        String title = dataHolder.getContentItem().getTitle();
        // A null or empty title clears the text, so a recycled view does not keep the previous
        // item's title.
        if (!TextUtils.isEmpty(title)) {
            holder.newsTitle.setText(title);
        } else {
            holder.newsTitle.setText("");
        }

        // BLOCK NAME LOGIC

        // STACKED AND TICKER - CATEGORY FROM ADCEL ANNOTATE OBJECT
        if (displayType.equals(VerveUtils.BreakingNewsDisplayType.STACKED)
                || displayType.equals(VerveUtils.BreakingNewsDisplayType.TICKER)) {
            // In STACKED and TICKER, the label and its colour come from the item's ad annotate
            // object. The category falls back to the display block name, and formatTitle then
            // falls back to "BREAKING NEWS".
            final String colorValue = VerveAdUtils.extractColorValue(dataHolder.getContentItem().getAdCelAnnotateObject());
            final String categoryValue = VerveAdUtils.extractCategoryValue(dataHolder.getContentItem().getAdCelAnnotateObject());

            // Red is used when no colour is given, and also as the fallback passed to ColorHelper.
            int layoutColor = Color.RED;
            String btnTxtString;
            if (TextUtils.isEmpty(categoryValue)) {
                btnTxtString = formatTitle(dataHolder.getDisplayBlock().getName());
            } else {
                btnTxtString = formatTitle(categoryValue);
            }
            if (!TextUtils.isEmpty(colorValue)) {
                String colorWithHash = colorValue;
                // A missing '#' is added before parsing, so "FF0000" becomes "#FF0000".
                if (!colorWithHash.startsWith("#")) {
                    colorWithHash = "#" + colorWithHash;
                }
                layoutColor = ColorHelper.getColor(colorWithHash, Color.RED);
                // A 6-character string after prefixing (five hex digits, such as "ABCDE" becoming
                // "#ABCDE") is forced back to red, whatever ColorHelper returned.
                if (colorWithHash.length() == 6) {
                    layoutColor = Color.RED;
                }
            }

            // Horizontal uses the colour as the label's background and picks white or black text
            // from its darkness. Vertical uses the colour for the label text itself. The label is
            // upper-cased in both cases.
            if (displayOrientation.equals(VerveUtils.BreakingNewsDisplayOrientation.HORIZONTAL)) {
                holder.backgroundView.setBackgroundColor(layoutColor);

                // calculate color luminance
                if (VerveUtils.isColorDark(layoutColor)) {
                    ((CssTextView) holder.blockName).setTextColor(Color.WHITE);
                } else {
                    ((CssTextView) holder.blockName).setTextColor(Color.BLACK);
                }

            } else if (displayOrientation.equals(VerveUtils.BreakingNewsDisplayOrientation.VERTICAL)) {
                ((CssTextView) holder.blockName).setTextColor(layoutColor);
            }

            ((CssTextView) holder.blockName).setText(btnTxtString.toUpperCase());

            // FOR CLASSIC BREAKING NEWS
        } else if (displayType.equals(VerveUtils.BreakingNewsDisplayType.CLASSIC)) {
            // CLASSIC labels always come from the display block name, never from the category.
            // Their width is capped at a quarter of the screen.
            if (maxBlockNameWidth > 0) {
                ((CssScalableTextView) holder.blockName).setMaxWidth(maxBlockNameWidth);
            }
            ((CssScalableTextView) holder.blockName).setText(formatTitle(dataHolder.getDisplayBlock().getName()));
        }

        // Runs after the text and colours are set, handing the bound holder to the app's flexible
        // UI handler.
        VerveApplication.getInstance().getFlexibleUiHandler().applyBreakingNews(context.getApplicationContext(), holder);
    }

    /**
     * @param input string
     * @return string (html to string), max length of breaking news title text view obtained from {@link #maxTitleLength}
     */
    private String formatTitle(String input) {
        // HTML is converted to plain text before the length check, so markup does not count toward
        // the 40-character limit.
        if (!TextUtils.isEmpty(input)) {
            input = VerveUtils.fromHtml(input).toString();
            if (input.length() > maxTitleLength) {
                input = input.substring(0, maxTitleLength - 1) + "...";
            }
        } else {
            input = defaultTitle;
        }
        return input;
    }

    @Override
    public int getItemCount() {
        // The count follows the filtered dataHolders, not the raw breakingContents.
        return dataHolders.size();
    }

    /**
     * @return original items from api
     */
    public List<ContentApiManager.BreakingContent> getItems() {
        // Returns the list last passed to setItems, including its seen and untitled items.
        return breakingContents;
    }

    /**
     * New data for adapter
     * When data is set, change listener is called
     * {@link BreakingNewsListAdapter.OnChange#onChange()}
     *
     * @param items
     * @see BreakingNewsListAdapter.OnChange
     */
    public void setItems(List<ContentApiManager.BreakingContent> items) {
        // The null and empty checks throw BreakingNewsNoDataException, which is caught below and
        // empties the visible list. The change listener then still runs.
        try {
            if (items == null) {
                throw new BreakingNewsNoDataException("Content list null!");
            }
            breakingContents = items;

            ArrayList<DataHolder> tempDataHolderList = new ArrayList<>();
            // The display type is read again from VerveUtils here, rather than from the
            // displayType field.
            switch (VerveUtils.getBreakingNewsDisplayType()) {
                case TICKER:
                case CLASSIC:

                    // TICKER and CLASSIC only ever look at the first BreakingContent and its first
                    // content item.
                    if (items.isEmpty() || items.get(0) == null) {
                        throw new BreakingNewsNoDataException("Content list empty!");
                    }

                    ContentApiManager.BreakingContent breakingContent = items.get(0);

                    if (breakingContent.getContentItems() == null
                            || breakingContent.getContentItems().isEmpty()
                            || breakingContent.getContentItems().get(0) == null) {
                        throw new BreakingNewsNoDataException("Content items exception");
                    }

                    ContentItem contentItem = breakingContent.getContentItems().get(0);

                    /* show content item that is not marked as seen */
                    if (SettingsManager.getInstance().isContentItemMarkedAsSeen(contentItem)) {
                        // When that item was closed before, break leaves dataHolders unchanged and
                        // no notify is sent.
                        break;
                    }

                    /* check display block */
                    if (breakingContent.getDisplayBlock() == null) {
                        throw new BreakingNewsNoDataException("Display block null");
                    }

                    // Both branches below end with dataHolders holding exactly this one holder,
                    // followed by a full notifyDataSetChanged.
                    DataHolder newDataHolder = new DataHolder(breakingContent.getDisplayBlock(), contentItem);

                    /* if display data is empty, add new data to adapter and notify! */
                    if (dataHolders.isEmpty()) {
                        dataHolders.add(newDataHolder);
                        notifyDataSetChanged();
                        break;
                    }

                    // With an entry already shown, it is replaced by the new entry, whether that is
                    // the same item or a different one.
                    dataHolders.clear();
                    dataHolders.add(newDataHolder);
                    notifyDataSetChanged();
                    break;

                /* STACKED */
                case STACKED:
                    // Collects every block's items, skipping any with a null block, a null item, a
                    // title that is empty, or a mark as seen in the list. A null content-item list
                    // throws NullPointerException, and the catch below turns that into an empty
                    // adapter.
                    for (ContentApiManager.BreakingContent breaking : items) {
                        for (ContentItem item : breaking.getContentItems()) {

                            if (breaking.getDisplayBlock() == null) {
                                continue;
                            }
                            if (item == null) {
                                continue;
                            }

                            if (SettingsManager.getInstance().isContentItemMarkedAsSeenInList(item)) {
                                continue;
                            }

                            if (TextUtils.isEmpty(item.getTitle())) {
                                continue;
                            }

                            tempDataHolderList.add(new DataHolder(breaking.getDisplayBlock(), item));
                        }
                    }

                    // The merge runs once, after the items of every block are gathered.
                    boolean activateBadgesChange = false;

                    /* show content item that is not marked as seen */
                    if (dataHolders.isEmpty()) {
                        dataHolders.addAll(tempDataHolderList);
                        activateBadgesChange = true;
                    } else {
                        // First pass: an existing holder is kept only if some incoming holder has
                        // the same externalId and block id and a pubDate that is not earlier. For
                        // example, an item shown with 10:00 that arrives again with 09:00 is
                        // removed here. It is then re-added by the second pass and moves to the
                        // end.
                        ArrayList<DataHolder> listToRemove = new ArrayList<>();
                        for (DataHolder dataHolder : dataHolders) {
                            DataHolder itemWasRemove = dataHolder;
                            for (DataHolder removingDataHolder : tempDataHolderList) {
                                if (dataHolder.getContentItem().getExternalId().equals(
                                        removingDataHolder.getContentItem().getExternalId())
                                        && dataHolder.getDisplayBlock().getId() == removingDataHolder.getDisplayBlock().getId()
                                        && (removingDataHolder.getContentItem().getPubDate().after(dataHolder.getContentItem().getPubDate())
                                        || removingDataHolder.getContentItem().getPubDate().equals(dataHolder.getContentItem().getPubDate()))) {
                                    itemWasRemove = null;
                                }
                            }
                            if (itemWasRemove != null) {
                                listToRemove.add(itemWasRemove);
                                activateBadgesChange = true;
                            }
                        }

                        // DataHolder does not override equals, so this removes exactly the
                        // instances collected above.
                        dataHolders.removeAll(listToRemove);
                        ArrayList<DataHolder> listToAdd = new ArrayList<>();

                        // Second pass: incoming holders whose externalId and block id are not
                        // already shown are appended. Kept holders therefore keep their order, and
                        // new ones follow them.
                        for (DataHolder tempDataHolder : tempDataHolderList) {
                            DataHolder cloneTempDataHolder = tempDataHolder;
                            for (DataHolder dataHolder : dataHolders) {
                                if (tempDataHolder.getContentItem().getExternalId().equals(
                                        dataHolder.getContentItem().getExternalId())
                                        && tempDataHolder.getDisplayBlock().getId() == dataHolder.getDisplayBlock().getId()) {
                                    cloneTempDataHolder = null;
                                }
                            }
                            if (cloneTempDataHolder != null) {
                                listToAdd.add(cloneTempDataHolder);
                                activateBadgesChange = true;
                            }
                        }

                        dataHolders.addAll(listToAdd);
                    }

                    // The view is notified only when the first or second pass removed or added
                    // something, so an unchanged feed causes no rebind.
                    if (activateBadgesChange) {
                        notifyDataSetChanged();
                    }
                    break;
            }
        } catch (NullPointerException e) {
            dataHolders.clear();
            eventLogger.logErrorContent("BreakingNewsListAdapter-onBindViewHolder", "Error occured when loading breaking news data to adapter!");
        } catch (BreakingNewsNoDataException e) {
            /* if there is no usable data, we clear adapter data */
            dataHolders.clear();
        }

        // Runs on every path, including skipped, empty and failed input.
        if (changeListener != null) {
            changeListener.onChange();
        }
    }

    @Override
    public void onViewDetachedFromWindow(BreakingNewsViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any running fade when the view leaves the window.
        holder.rootView.clearAnimation();
    }

    private IViewHolderClick viewHolderClickListener = new BreakingNewsListAdapter.IViewHolderClick() {
        @Override
        public void onClick(int position) {
            // Positions come from getAdapterPosition, which can be -1 or stale, so they are
            // checked against the current dataHolders.
            if (position > -1 && position < dataHolders.size()) {
                DisplayBlock block = dataHolders.get(position).getDisplayBlock();
                ContentItem contentItem = dataHolders.get(position).getContentItem();

                if (block != null && contentItem != null) {
                    // For an item with a body, every unseen-in-list item with a body across all of
                    // breakingContents becomes the details pager list. For example, with A (body),
                    // B (link only) and C (body), tapping C opens [A, C] at index 1.
                    if (hasContentItemBody(contentItem)) {
                        List<ContentItem> contentItems = new ArrayList<>();
                        for (ContentApiManager.BreakingContent breakingContent : breakingContents) {
                            if (breakingContent.getContentItems() == null) {
                                continue;
                            }
                            for (ContentItem item : breakingContent.getContentItems()) {
                                if (item != null && !SettingsManager.getInstance().isContentItemMarkedAsSeenInList(item) && hasContentItemBody(item)) {
                                    contentItems.add(item);
                                }
                            }
                        }
                        if (!contentItems.isEmpty()) {
                            // The last item with a matching externalId wins. If the tapped item is
                            // not in the list, because it has been marked as seen in the list, the
                            // tap does nothing.
                            int index = -1;
                            for (int i = 0; i < contentItems.size(); i++) {
                                if (contentItems.get(i).getExternalId().equals(contentItem.getExternalId())) {
                                    index = i;
                                }
                            }
                            if (index != -1) {
                                /*
                                launch in paywall (display block has full locked)
                                 */
                                if (VervePaywallLoginHandler.disableBreakingNewsDisplayBlocks()
                                        || VervePaywallLoginHandler.isDisplayBlockLocked(block)) {
                                    VerveUtils.showDialogOK(
                                            context.getString(R.string.paywall_content_dialog_log_in_title),
                                            context.getString(R.string.paywall_content_dialog_text_log_in),
                                            context);
                                } else {
                                    Intent intent = DetailsActivity.createIntent(block, contentItems, index, context);
                                    context.startActivity(intent);
                                    VerveApplication.getInstance().getCAPI().reportTappingBreakingNewsBar(block, contentItem);
                                }
                            }
                        }
                    } else if (hasContentItemLink(contentItem)) {
                        /**
                         * launch in paywall (display block has full locked)
                         */
                        if (VervePaywallLoginHandler.disableBreakingNewsDisplayBlocks()
                                || VervePaywallLoginHandler.isDisplayBlockLocked(block)) {
                            VerveUtils.showDialogOK(
                                    context.getString(R.string.paywall_content_dialog_log_in_title),
                                    context.getString(R.string.paywall_content_dialog_text_log_in),
                                    context);
                        } else {
                            Intent intent = BrowserActivity.createIntent(block.getName(), contentItem.getLink(), context);
                            context.startActivity(intent);
                            VerveApplication.getInstance().getCAPI().reportTappingBreakingNewsBar(block, contentItem);
                        }
                    }
                }
            }
        }

        // Only records the close, in the seen store that setItems checks for this display type, so
        // the item is filtered out on later loads. Removal from dataHolders happens in the
        // holder's animation callback, not here.
        @Override
        public void onCloseClick(int position) {
            if (position > -1 && position < dataHolders.size()) {
                switch (displayType) {
                    case CLASSIC:
                    case TICKER:
                        SettingsManager.getInstance().markContentItemAsSeen(dataHolders.get(position).getContentItem());
                        break;
                    case STACKED:
                        SettingsManager.getInstance().markContentItemAsSeenInList(dataHolders.get(position).getContentItem());
                        break;
                }

                if (changeListener != null) {
                    changeListener.onChange();
                }
            }
        }
    };

    @Override
    public void onViewRecycled(BreakingNewsViewHolder holder) {
        super.onViewRecycled(holder);
        // The fade-out sets the item view to INVISIBLE when it ends, so a recycled holder is made
        // visible again here.
        holder.itemView.setVisibility(View.VISIBLE);
    }

    /**
     * The item must not be null. Only a non-null, non-empty body counts.
     */
    public static boolean hasContentItemBody(ContentItem contentItem) {
        return contentItem.getBody() != null && contentItem.getBody().length() > 0;
    }

    /**
     * The item must not be null. Only a non-null, non-empty link counts.
     */
    public static boolean hasContentItemLink(ContentItem contentItem) {
        return contentItem.getLink() != null && contentItem.getLink().length() > 0;
    }

    /**
     * Listener
     * Called every time data is set to the adapter or an item is closed
     */
    public interface OnChange {
        void onChange();
    }

    /**
     * Interface for Adapter and viewholder communication
     * There are two calls in this case
     */
    public interface IViewHolderClick {
        void onClick(int position);

        void onCloseClick(int position);
    }

    /**
     * There are two values that is important to hold in viewholder
     * 1. {@link ContentItem} - breaking news content item
     * 2. {@link DisplayBlock} - affiliated with {@link ContentItem}
     */
    private class DataHolder {
        /**
         * Pairs an item with its block. There is no equals override, so list operations compare
         * instances, while setItems matches on externalId and block id itself.
         */
        private ContentItem contentItem;
        private DisplayBlock displayBlock;

        public DataHolder(DisplayBlock displayBlock, ContentItem contentItem) {
            this.contentItem = contentItem;
            this.displayBlock = displayBlock;
        }

        public DisplayBlock getDisplayBlock() {
            return displayBlock;
        }

        public ContentItem getContentItem() {
            return contentItem;
        }
    }

    public class BreakingNewsViewHolder extends RecyclerView.ViewHolder {
        /**
         * backgroundView is set only for horizontal STACKED or TICKER, and layoutDivider only for
         * CLASSIC. Otherwise both stay null.
         */
        protected CssRelativeLayout rootView;
        protected CssRelativeLayout backgroundView = null;
        protected CssLinearLayout layoutDivider = null;
        protected View blockName;
        protected CssTextView newsTitle;
        protected ImageView closeImage;
        protected ImageView arrowImage;
        protected IViewHolderClick listener;

        public BreakingNewsViewHolder(View itemView, IViewHolderClick listener) {
            super(itemView);

            this.listener = listener;
            rootView = (CssRelativeLayout) itemView.findViewById(R.id.rootView);
            // TICKER removes the item margins. The cast relies on the layout being inflated
            // against the RecyclerView parent, which gives it RecyclerView.LayoutParams.
            if (displayType.equals(VerveUtils.BreakingNewsDisplayType.TICKER)) {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) rootView.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                rootView.setLayoutParams(layoutParams);
            }
            if ((displayType.equals(VerveUtils.BreakingNewsDisplayType.STACKED) || displayType.equals(VerveUtils.BreakingNewsDisplayType.TICKER))
                    && displayOrientation.equals(VerveUtils.BreakingNewsDisplayOrientation.HORIZONTAL)) {
                // The coloured label background is a quarter of the screen wide and full height,
                // for example 270 px on a 1080 px screen.
                int layoutWidth = context.getResources().getDisplayMetrics().widthPixels / 4;
                backgroundView = (CssRelativeLayout) itemView.findViewById(R.id.backgroundLayout);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
                backgroundView.setLayoutParams(layoutParams);
            }

            // Kept as a plain View because it is a CssScalableTextView in CLASSIC and a
            // CssTextView otherwise, matching the casts in onBindViewHolder.
            blockName = itemView.findViewById(R.id.textViewBlockName);
            newsTitle = (CssTextView) itemView.findViewById(R.id.textViewNewsTitle);
            closeImage = (ImageView) itemView.findViewById(R.id.buttonClose);
            arrowImage = (ImageView) itemView.findViewById(R.id.imageArrow);

            // CLASSIC styles the separator and selects the title, which is the state a TextView
            // needs for marquee scrolling when its layout enables it.
            if (displayType.equals(VerveUtils.BreakingNewsDisplayType.CLASSIC)) {
                layoutDivider = (CssLinearLayout) itemView.findViewById(R.id.layoutDevider);
                layoutDivider.setElement(CSSElement.createWithClass("view", "separator"));
                newsTitle.setSelected(true);
            } else {
                // The other types get a ripple whose normal state uses the stacked default
                // background colour and whose pressed state uses opaque grey.
                RippleHelper.applyRipple(
                        new RoundRectangleDrawable(ContextCompat.getColor(itemView.getContext(), R.color.breaking_news_default_background_stacked), 0, 0.0f, 0.0f),
                        new RoundRectangleDrawable(Color.argb(255, 125, 125, 125), 0, 0.0f, 0.0f),
                        null,
                        Color.argb(255, 125, 125, 125),
                        rootView);
                ((CssTextView) blockName).setElement(CSSElement.createWithClass("view", "section-title"));
            }

            rootView.setElement(CSSElement.createWithClass("view", "breaking-news"));
            newsTitle.setElement(CSSElement.createWithClass("view", "title"));

            // The fade-in runs only when the item view is shown at construction time.
            AnimationBuilder.playAnimationIn(itemView);

            if (!closeButtonAllowed) {
                closeImage.setVisibility(View.GONE);
            }

            /**
             * OnClick starts activity with content item body if is available
             */
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition returns -1 while the item is being removed or laid out,
                    // and such clicks are ignored.
                    int pos = getAdapterPosition();
                    if (pos > -1 && pos < dataHolders.size()) {
                        if (listener != null) {
                            listener.onClick(pos);
                        }
                    }
                }
            });

            /**
             * On close click animating and removing items from adapter array list
             * {@link #dataHolders}
             */
            closeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The callback removes the item at its adapter position when the callback
                    // fires. For the last item, that happens when the fade ends; for any other,
                    // when it starts.
                    AnimationBuilder.playAnimationOut(itemView, new AnimationBuilder.AnimationFinished() {
                        @Override
                        public void onAnimationFinished() {
                            int pos = getAdapterPosition();
                            if (pos > -1 && pos < dataHolders.size()) {
                                dataHolders.remove(pos);
                                notifyItemRemoved(pos);
                            }
                        }
                    }, getAdapterPosition() == getItemCount() - 1);

                    // Runs right after the fade is started, while the item is still in
                    // dataHolders, so the position still refers to the closed item.
                    if (listener != null && getAdapterPosition() > -1) {
                        listener.onCloseClick(getAdapterPosition());
                    }
                }
            });
        }

        public CssRelativeLayout getRootView() {
            return rootView;
        }

        public CssLinearLayout getLayoutDivider() {
            return layoutDivider;
        }

        public View getBlockName() {
            return blockName;
        }

        public CssTextView getNewsTitle() {
            return newsTitle;
        }
    }

    /**
     * Handling breaking news animations
     */
    private static class AnimationBuilder {
        private static final float opaqueAlpha = 1.0f;
        private static final float transparentAlpha = 0.0f;
        /**
         * Duration in milliseconds of both the fade-in and the fade-out.
         */
        private static int animationDuration = 300;

        private static AnimationSet createFadeInAnimation(View v) {
            // Alpha goes from 0 to 1 while the height grows from 0 over 300 ms. With no pivot
            // given, the scale grows from the top edge.
            AnimationSet as = new AnimationSet(true);
            Animation fade = new AlphaAnimation(transparentAlpha, opaqueAlpha);
            fade.setDuration(animationDuration);
            Animation scale = new ScaleAnimation(
                    1.0f, 1.0f, // From x and To x
                    0.0f, 1.0f); // From Y and To Y
            scale.setDuration(animationDuration);
            as.addAnimation(fade);
            as.addAnimation(scale);
            as.setRepeatCount(0);
            return as;
        }

        private static AnimationSet createFadeOutAnimation(final View v, final AnimationFinished animationFinished, final boolean lastItem) {
            // Alpha and both scale axes shrink to 0 over 300 ms, toward the top-left corner, with
            // the removal callback timed by lastItem.
            AnimationSet as = new AnimationSet(true);
            Animation fade = new AlphaAnimation(opaqueAlpha, transparentAlpha);
            fade.setDuration(animationDuration);
            Animation scale = new ScaleAnimation(
                    1.0f, 0.0f, // From x and To x
                    1.0f, 0.0f); // From Y and To Y
            scale.setDuration(animationDuration);
            as.addAnimation(fade);
            as.addAnimation(scale);
            as.setRepeatCount(0);
            as.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // For an item that is not last, removal is triggered as soon as the fade
                    // starts.
                    if (animationFinished != null && !lastItem) {
                        animationFinished.onAnimationFinished();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view is left INVISIBLE after fading, which onViewRecycled undoes.
                    v.setVisibility(View.INVISIBLE);
                    // For the last item, removal waits until the fade has finished.
                    if (animationFinished != null && lastItem) {
                        animationFinished.onAnimationFinished();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return as;
        }

        /**
         * @param v view, animation target
         */
        public static void playAnimationIn(View v) {
            // Nothing plays on a view that is not shown.
            if (v.isShown()) {
                v.startAnimation(createFadeInAnimation(v));
            }
        }

        /**
         * @param v view, animation target
         */
        public static void playAnimationOut(final View v, final AnimationFinished animationFinished, final boolean lastItem) {
            if (v.isShown()) {
                // For a view that is not shown, no animation runs and the AnimationFinished
                // callback is never called.
                v.startAnimation(createFadeOutAnimation(v, animationFinished, lastItem));
            }
        }

        /**
         * Called when the closed item may be removed from the adapter:
         * at the start of the out animation, or at its end for the last item
         */
        public interface AnimationFinished {
            void onAnimationFinished();
        }
    }

    /**
     * This exception can be thrown when {@link BreakingNewsListAdapter#setItems(List)} method is called.
     * <p/>
     * It occurs when:
     * <p/>
     * 1. breaking news data is null
     * 2. breaking news data is empty
     * 3. content items are missing
     * 4. display block is null
     */
    private class BreakingNewsNoDataException extends Exception {
        /**
         * A checked exception used only inside setItems, where every throw is caught and empties
         * dataHolders.
         */
        public BreakingNewsNoDataException(String message) {
            super(message);
        }
    }
}
