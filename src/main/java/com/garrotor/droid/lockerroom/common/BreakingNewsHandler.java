/*
 * Drives a breaking-news bar built on a RecyclerView found in the given root view. The constructor
 * hides the bar, installs the adapter and a layout manager that measures every item itself, and
 * registers a pre-draw listener. That listener reports height changes to an OnSizeChanged
 * callback. requestBreakingNewsAndShowBar fetches content through the application's CAPI, fills
 * the adapter and reveals the bar, unless hideBar was called in the meantime. destroyHandler
 * detaches everything, after which the remaining methods do nothing or return null.
 */
package com.garrotor.droid.lockerroom.common;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.managers.ContentApiManager;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

import java.util.List;

public class BreakingNewsHandler {

    private RecyclerView recyclerView = null;
    private BreakingNewsListAdapter adapter = null;
    /**
     * Height seen at the last pre-draw pass; it is also what the adapter's change callback
     * reports, without any new measuring.
     */
    private int lastMeasuredHeight = 0;
    /**
     * Set by hideBar and cleared by each new request; showBar checks it, so a hide that happens
     * between a request and its response keeps the bar hidden.
     */
    private boolean barHidden;

    private OnSizeChanged sizeChangedListener;

    private EventLogger eventLogger;

    public BreakingNewsHandler(Context c, View rootView, int recyclerId, OnSizeChanged sizeChangedListener) {
        eventLogger = VerveApplication.getInstance().getEventLogger();
        try {
            this.sizeChangedListener = sizeChangedListener;

            recyclerView = (RecyclerView) rootView.findViewById(recyclerId);
            recyclerView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

            hideBar();
            SettingsManager.cleanUpMarkedContentAsSeenInList();

            adapter = new BreakingNewsListAdapter(c, new BreakingNewsListAdapter.OnChange() {
                @Override
                public void onChange() {
                    if (BreakingNewsHandler.this.sizeChangedListener != null)
                        BreakingNewsHandler.this.sizeChangedListener.onSizeChanged(lastMeasuredHeight);
                }
            });
            recyclerView.setAdapter(adapter);
            // The shared pool keeps no recycled views of view type 0.
            recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

            BreakingNewsListLayoutManger layoutMgr = new BreakingNewsListLayoutManger(c);
            // With auto-measure off, RecyclerView calls this layout manager's onMeasure override,
            // which applies the one-third-screen height cap.
            layoutMgr.setAutoMeasureEnabled(false);

            recyclerView.setLayoutManager(layoutMgr);
        } catch (Resources.NotFoundException e) {
            eventLogger.logErrorContent("BreakingNewsHandler", "Recycler view not found!");
        }
    }

    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // The listener acts only when the measured height changes. A new height of 0 is cached
            // but reported only if the adapter is empty. For example, with 2 items and a change
            // from 120 to 0, nothing is reported; a later return to 120 is reported.
            if (recyclerView.getMeasuredHeight() != lastMeasuredHeight) {
                lastMeasuredHeight = recyclerView.getMeasuredHeight();
                if( lastMeasuredHeight != 0 || recyclerView.getAdapter().getItemCount() <= 0 ) {
                    if (null != sizeChangedListener)
                        sizeChangedListener.onSizeChanged(lastMeasuredHeight);
                }
            }
            // Returning true lets the current draw go ahead.
            return true;
        }
    };

    public void hideBar() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
            barHidden = true;
        }
    }

    private void showBar() {
        if (recyclerView != null && !barHidden) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests breaking news from API and then shows the bar when they are received
     */
    public void requestBreakingNewsAndShowBar() {
        if (recyclerView == null || adapter == null)
            eventLogger.logWarningContent("BreakingNewsHandler-requestBreakingNewsAndShowBar", "Breaking news request not called. RecyclerView or its adapter is null!");
        else {
            // Cleared before the request, so the response can show the bar unless hideBar runs
            // first.
            barHidden = false;

            VerveApplication.getInstance().getCAPI().getBreakingContent(new BreakingContentListener() {

                @Override
                public void onContentRecieved(List<ContentApiManager.BreakingContent> bc_list) {
                    // The adapter check makes a response that arrives after destroyHandler a
                    // no-op.
                    if( bc_list != null && adapter != null ) {
                        adapter.setItems(bc_list);

                        showBar();
                    }
                }

                @Override
                public void onContentFailed(Exception ex) {
                    eventLogger.logWarningContent("BreakingNewsHandler-requestBreakingNewsAndShowBar-onContentFailed", "BreakingNewsHandler: getContentFailed: " + ex.getMessage() );
                }
            });
        }
    }

    public DisplayBlock getVisibleBreakingNewsBarDisplayBlock() {
        DisplayBlock result = null;
        // Only the first breaking entry counts as the visible one; null comes back when there are
        // no items or the handler was destroyed.
        if (recyclerView != null && adapter != null && adapter.getItemCount() > 0) {
            List<ContentApiManager.BreakingContent> items = adapter.getItems();
            if (items != null) {
                result = items.get(0).getDisplayBlock();
            }
        }
        return result;
    }

    public ContentItem getVisibleBreakingNewsBarContentItem() {
        ContentItem result = null;
        if (recyclerView != null && adapter != null && adapter.getItemCount() > 0) {
            List<ContentApiManager.BreakingContent> items = adapter.getItems();
            if (items != null && items.size() > 0) {
                // The first entry's content item list must hold at least one element, or get(0)
                // throws.
                result = items.get(0).getContentItems().get(0);
            }
        }
        return result;
    }

    /**
     * Apply over scroll mode to RecyclerView
     *
     * @param overScrollMode possible values are {@link View#OVER_SCROLL_ALWAYS},
     *                       {@link View#OVER_SCROLL_IF_CONTENT_SCROLLS} and {@link View#OVER_SCROLL_NEVER}
     */
    private void applyOverScrollMode(int overScrollMode) {
        if (recyclerView != null)
            recyclerView.setOverScrollMode(overScrollMode);
    }

    public void destroyHandler() {
        // Clearing the adapter first makes any pending content callback skip its work; nulling
        // recyclerView turns hideBar, showBar and applyOverScrollMode into no-ops.
        adapter = null;

        if (recyclerView != null) {
            // The listener is removed before the reference is dropped, so pre-draw passes stop
            // calling into this handler.
            recyclerView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        sizeChangedListener = null;
    }

    public interface OnSizeChanged {
        void onSizeChanged(int newHeight);
    }

    /**
     * Vertical layout manager that sizes the list to the sum of its items' heights, capped at one
     * third of the screen height.
     */
    private class BreakingNewsListLayoutManger extends LinearLayoutManager {
        private int[] measuredSizes = new int[2];
        private int maxHeight;

        public BreakingNewsListLayoutManger(Context context) {
            super(context, LinearLayoutManager.VERTICAL, false);
            // Uses the whole display height in pixels, so a 1920-pixel screen gives a cap of 640.
            maxHeight = Resources.getSystem().getDisplayMetrics().heightPixels / 3;
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            int w = 0, h = 0;
            int wMode = View.MeasureSpec.getMode(widthSpec);
            int hMode = View.MeasureSpec.getMode(heightSpec);
            int wSize = View.MeasureSpec.getSize(widthSpec);
            int hSize = View.MeasureSpec.getSize(heightSpec);

            // Measure all items
            for (int i = 0; i < getItemCount(); i++) {
                // Each item is measured with UNSPECIFIED specs; in the vertical case heights add
                // up, and the width comes from the first item.
                measureChildAt(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), measuredSizes);

                if (getOrientation() == LinearLayoutManager.HORIZONTAL) {
                    w += measuredSizes[0];
                    if (i == 0) {
                        h = measuredSizes[1];
                    }
                } else {
                    h += measuredSizes[1];
                    if (i == 0) {
                        w = measuredSizes[0];
                    }
                }
            }

            // Exact specs override the measured size
            if (wMode == View.MeasureSpec.EXACTLY) {
                w = wSize;
            }
            if (hMode == View.MeasureSpec.EXACTLY) {
                h = hSize;
            }

            // Three 300-pixel items sum to 900, which is above a 640 cap, so the height becomes
            // 640 and over-scroll is enabled; otherwise over-scroll is turned off.
            if (h > maxHeight) {
                h = maxHeight;
                applyOverScrollMode(View.OVER_SCROLL_ALWAYS);
            } else
                applyOverScrollMode(View.OVER_SCROLL_NEVER);

            setMeasuredDimension(w, h);

        }

        /**
         * This method should be call only from {@link #onMeasure(RecyclerView.Recycler, RecyclerView.State, int, int)}
         *
         * @param recycler        Recycler to use for fetching potentially cached views for a position
         * @param position        Position of the item to measure
         * @param widthSpec       Width spec to use for measuring
         * @param heightSpec      Height spec to use for measuring
         * @param measuredDimension int array to hold the measured dimensions
         */
        private synchronized void measureChildAt(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] measuredDimension) {

            final View view;
            try {
                view = recycler.getViewForPosition(position);
            } catch (IndexOutOfBoundsException e) {
                return;
            }

            if (view == null)
                return;

            final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();

            final int widthUsed = getPaddingLeft() + getPaddingRight();
            final int heightUsed = getPaddingTop() + getPaddingBottom();

            // Padding is passed as space already used, and the layout params' width and height
            // decide the child specs.
            final int widthSpecUsed = ViewGroup.getChildMeasureSpec(widthSpec, widthUsed, lp.width);
            final int heightSpecUsed = ViewGroup.getChildMeasureSpec(heightSpec, heightUsed, lp.height);

            view.measure(widthSpecUsed, heightSpecUsed);

            // Margins are added so the returned size covers the whole slot the item takes.
            measuredDimension[0] = view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            measuredDimension[1] = view.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;

            // The view goes back to the recycler because it was fetched only for measuring.
            recycler.recycleView(view);
        }
    }

}
