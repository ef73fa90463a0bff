package com.garrotor.droid.lockerroom.v2.wdt;

import com.garrotor.droid.lockerroom.v2.wdt.fragments.WDTLocationManagerFragment;

/**
 * Receives the drag and swipe gestures of the locations list.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called for each step of a drag, from one row to the next.
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * Called once when a drag ends, from the first source row to the last target row.
     */
    void onItemDrop(int fromPosition, int toPosition);

    void onItemDismiss(WDTLocationManagerFragment.WdtLocationsAdapter.LocationItemViewHolder viewHolder);
}
