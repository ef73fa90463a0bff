/*
 * Gives every grid item the same inset on all four sides when RecyclerView asks for item offsets.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Decoration used for items in a Grid (multi column list).
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration
{
    private int horizontalSpacing;
    private int verticalSpacing;

    public GridItemDecoration(int horizontalSpacing, int verticalSpacing){
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
        // Left and right get horizontalSpacing, top and bottom get verticalSpacing, so two
        // neighbours sit twice the spacing apart: a horizontalSpacing of 8 leaves 16 between
        // columns.
        outRect.set(horizontalSpacing, verticalSpacing, horizontalSpacing, verticalSpacing);
    }
}
