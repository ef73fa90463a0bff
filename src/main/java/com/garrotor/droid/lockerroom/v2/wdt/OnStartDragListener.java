package com.garrotor.droid.lockerroom.v2.wdt;

import android.support.v7.widget.RecyclerView;

/**
 * Starts a drag of a row, from its drag handle.
 */
public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
