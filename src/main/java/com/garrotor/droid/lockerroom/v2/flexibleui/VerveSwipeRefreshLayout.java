/*
 * Pull-to-refresh container that lets a pull start only when its attached grid list is at the top.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class VerveSwipeRefreshLayout extends SwipeRefreshLayout {
    private RecyclerView recyclerView;
    
    public VerveSwipeRefreshLayout(Context context) {
        super(context);
    }
    
    public VerveSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Stops the list from passing its scrolls up to this layout.
        this.recyclerView.setNestedScrollingEnabled(false);
    }
    
    @Override
    public boolean canChildScrollUp() {
        // Without a list or layout manager, the default child check applies.
        if (recyclerView == null || recyclerView.getLayoutManager() == null) {
            return super.canChildScrollUp();
        }
        // Scrollable up when the first fully visible item is past 0 or the first child's top is
        // above the padding.
        final boolean result = recyclerView.getChildCount() > 0 &&
                (((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() > 0 ||
                        recyclerView.getChildAt(0).getTop() < recyclerView.getPaddingTop());
        
        return result;
    }
}
