/*
 * Adds drag-and-drop reordering to a RecyclerView by acting as both its item decoration and its
 * item touch listener. A touch on a row's handle view starts a drag: the row is drawn into a
 * bitmap and hidden, and the bitmap is drawn as a translucent overlay that follows the finger.
 * Meanwhile getItemOffsets shifts the neighbouring rows to open a gap. Moving near the top or
 * bottom edge scrolls the list. Lifting the finger computes the drop position and passes the old
 * and new positions to the ReorderListener; the decoration changes no data itself.
 */
package com.garrotor.droid.lockerroom.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Item decoration that creates ability to sort list.
 */
public class ReorderItemDecoration extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {
    public interface DraggingListener {
        void onDragStart();
        void onDragStop();
    }

    /**
     * Bands of this fraction of the RecyclerView height trigger auto-scroll; with a height of 1000
     * px they lie above 150 px and below 850 px.
     */
    private static final float SCROLL_EDGE_FRACTION = 0.15f; // [0.0 - 1.0]
    /**
     * Scales the depth into a band into pixels scrolled per move event. A touch at 900 px in a
     * 1000 px list scrolls 50 × 0.6 = 30 px down, and one at 100 px scrolls 30 px up.
     */
    private static final float SCROLL_SPEED_FACTOR = 0.6f; // [0.0 - 1.0]

    private static final float DRAG_ALPHA_FRACTION = 0.7f; // [0.0 - 1.0]
    /**
     * Used both as the zero offset for rows at rest and as the starting value when searching for
     * the highest row above the drag.
     */
    private static final int INITIAL_POSITION = 0;


    public interface ReorderListener {
        /**
         * Callback called on changing items positions
         */
        public void onReorder(int oldPosition, int newPosition);
    }

    private BitmapDrawable dragDrawable;
    private Rect dragBounds;

    private int listStart;
    private int listCount;
    /**
     * -1 means no handle is configured, in which case onInterceptTouchEvent never starts a drag.
     */
    private int handleResId = -1;
    /**
     * Layout position of the row being dragged, or -1 when idle. getItemOffsets and onTouchEvent
     * both change their behaviour on this value.
     */
    private int draggedPosition = -1;

    private Paint paint = new Paint();
    private int totalScrollY;
    private int lastTouchY;
    private boolean dragging;
    private ReorderListener reorderListener;
    /**
     * Distance from the dragged row's top to the finger at drag start, so the overlay keeps the
     * same grip point. Touching at 230 px on a row whose top is at 200 px gives 30.
     */
    private int touchOffset;
    private Rect originalBounds;

    /**
     * Sets the reorder listener
     */
    public void setReorderListener(ReorderListener reorderListener) {
        this.reorderListener = reorderListener;
    }

    /**
     * Set the id of the line's part used as drag indicator (handle)
     */
   public void setHandleResId(int handleResId) {
       this.handleResId = handleResId;
   }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            totalScrollY -= dy;
        }
    };

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView rv, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, rv, state);
        // Offsets are recomputed only after invalidateItemDecorations, which onTouchEvent calls on
        // every event during a drag.
        if (draggedPosition != -1) {
            int position = rv.getChildLayoutPosition(view);
            if (isValidItem(position)) {
                if (position == draggedPosition) {
                    // hide the original position
                    view.setVisibility(View.INVISIBLE);
                } else {
                    // move the cell offsets up/down to create empty space to drop the dragged cell
                    view.setVisibility(View.VISIBLE);
                    float dragCenter = dragBounds.top + dragBounds.height() / 2;
                    if (position < draggedPosition && view.getBottom() > dragCenter) {
                        // Moves a row above the original slot down by the fraction of it lying
                        // below the drag centre, times the dragged height, capped at one full
                        // height; the negative bottom keeps the row's space unchanged. Example:
                        // row height 100, bottom 400, drag centre 350 and dragged height 100 give
                        // (50/100) × 100 = 50 px down.
                        outRect.top = (int) (Math.min((view.getBottom() - dragCenter) / view.getHeight(), 1f) * dragBounds
                                .height());
                        outRect.bottom = -outRect.top;
                    }
                    if (position > draggedPosition && view.getTop() < dragCenter) {
                        // Mirror case: rows below the original slot move up once their top rises
                        // above the drag centre.
                        outRect.bottom = (int) (Math.min((dragCenter - view.getTop()) / view.getHeight(), 1f) * dragBounds
                                .height());
                        outRect.top = -outRect.bottom;
                    }
                }
            }
        } else {
            // With no drag in progress every row goes back to zero offsets and is made visible
            // again, undoing the hiding of the dragged row.
            outRect.top = INITIAL_POSITION;
            outRect.bottom = INITIAL_POSITION;
            view.setVisibility(View.VISIBLE);
        }
    }

    protected boolean isValidItem(int position) {
        // Half-open range [listStart, listStart + listCount). With start 1 and count 3, only
        // positions 1 to 3 are shifted or can receive a drop; with count 0, none can.
        return position >= listStart && position < listStart + listCount;
    }

    /**
     * Returns the position the dragged cell should take
     */
    private int findTargetPosition(RecyclerView rv) {
        int targetPosition;
        int childCount = rv.getLayoutManager().getChildCount();
        // find the view to switch with
        float dragCenterY = dragBounds.top + dragBounds.height() / 2;
        // highest position of the items above the dragged center
        int topBottomTarget = INITIAL_POSITION;
        // lowest position of the items below the dragged center
        int topBottombestDiff = Integer.MAX_VALUE;

        for (int i = 0; i < childCount; i++) {
            View child = rv.getLayoutManager().getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            int childIdx = rv.getChildLayoutPosition(child);
            if (!isValidItem(childIdx)) {
                // Rows outside the sortable range are never drop targets
                continue;
            }
            if (childIdx == draggedPosition) {
                // No need to swap if it is the same as we drag
                continue;
            }
            int childTop = child.getTop();
            int childCenterY = childTop + child.getHeight() / 2;

            if (dragCenterY > childCenterY) {
                topBottomTarget = Math.max(childIdx, topBottomTarget);
            } else if (dragCenterY <= childCenterY) {
                if (childIdx < topBottombestDiff) {
                    topBottombestDiff = childIdx;
                }
            }
        }

        // Worked cases with rows 0 to 4 visible. Dragging row 1 so its centre lies between the
        // centres of rows 3 and 4 gives a nearest row below of 4, then 4 - 1 = 3. Dragging row 3
        // up between rows 0 and 1 gives 1, which is raised to 2 because it lies above the dragged
        // row and then lowered back to 1.
        if (topBottombestDiff != Integer.MAX_VALUE) {
            // take the place above the first item below
            targetPosition = topBottombestDiff;
            if (targetPosition < draggedPosition) {
                targetPosition += 1;
            }
            targetPosition -= 1;
        } else {
            // Nothing lies below the drag centre, so the drop goes to the highest row above it.
            // Dragging row 3 past row 4 gives 4.
            targetPosition = topBottomTarget;
            if (targetPosition < draggedPosition) {
                targetPosition += 1;
            }
        }
        return targetPosition;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        boolean intercepted = false;
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        boolean validDraggingArea = false;
        if (child != null) {

            if (handleResId != -1) {
                // check if we touched the dragging handle
                View obj = child.findViewById(handleResId);
                if (obj != null && obj.getVisibility() == View.VISIBLE) {
                    // The handle's offset inside the row, in window coordinates, is added to the
                    // row's left and top. This places the rectangle in the same RecyclerView
                    // coordinates as the event.
                    int[] parentRoot = new int[2];
                    child.getLocationInWindow(parentRoot);
                    int[] childRoot = new int[2];
                    obj.getLocationInWindow(childRoot);
                    final int childStartX = childRoot[0] - parentRoot[0];
                    final int childStartY = childRoot[1] - parentRoot[1];
                    Rect childRect = new Rect(childStartX + child.getLeft(), childStartY + child.getTop(),
                            childStartX + child.getLeft() + obj.getWidth(), childStartY + child.getTop() + obj.getHeight());
                    if (childRect.contains((int) e.getX(), (int) e.getY())) {
                        // the touched area is on the drag handle
                        validDraggingArea = true;
                    }
                }
            }

        }
        if (validDraggingArea) {
            // The snapshot is taken before draggedPosition is set, while the row is still visible.
            // Returning true makes the RecyclerView send the rest of the gesture to onTouchEvent.
            setDragging(true);
            dragDrawable = createDragDrawable(child);
            totalScrollY = (int) e.getY();

            touchOffset = totalScrollY - child.getTop();
            lastTouchY = totalScrollY;
            draggedPosition = rv.getChildLayoutPosition(child);
            intercepted = true;
        }
        return intercepted;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_UP) {
            // Only ACTION_UP reports a reorder; ACTION_CANCEL ends the drag without calling the
            // listener. The listener is called even when both positions are equal.
            if (draggedPosition != -1 && e.getAction() == MotionEvent.ACTION_UP) {
                int targetPosition = findTargetPosition(rv);
                if (reorderListener != null) {
                    reorderListener.onReorder(draggedPosition, targetPosition);
                }
            }
            setDragging(false);
            draggedPosition = -1;
            dragDrawable = null;
            // draggedPosition is cleared before invalidating, so getItemOffsets restores every
            // row's offsets and visibility.
            rv.invalidateItemDecorations();
        } else { // move the dragged overlay and scroll or move item positions, if needed
            lastTouchY = (int) e.getY();
            if (dragDrawable != null) {
                dragBounds.top = lastTouchY - touchOffset;

                // The overlay may rise at most half a row above the list's top edge; with a 100 px
                // row its top stops at -50.
                if (dragBounds.top < -originalBounds.height() / 2) {
                    dragBounds.top = -originalBounds.height() / 2;
                }
                dragBounds.bottom = dragBounds.top + originalBounds.height();

                dragDrawable.setBounds(dragBounds);
            }
            float pixelsPerFrame = 0f;
            float bottomSnapPosition = rv.getHeight() * (1 - SCROLL_EDGE_FRACTION);
            float topSnapPosition = rv.getHeight() * SCROLL_EDGE_FRACTION;

            if (lastTouchY > bottomSnapPosition) {
                pixelsPerFrame = (lastTouchY - bottomSnapPosition);
            } else if (lastTouchY < topSnapPosition) {
                pixelsPerFrame = lastTouchY - topSnapPosition;
            }
            // Runs on every move event, so scroll speed depends on how often events arrive as well
            // as on depth into the band. Outside both bands, pixelsPerFrame stays 0.
            rv.scrollBy(0, (int) (pixelsPerFrame * SCROLL_SPEED_FACTOR));
            rv.invalidateItemDecorations();
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    private void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (dragDrawable != null) {
            dragDrawable.setAlpha((int) (DRAG_ALPHA_FRACTION * 255));
            paint.setColor(Color.TRANSPARENT);
            canvas.drawRect(dragBounds, paint);
            dragDrawable.draw(canvas);
        }
    }

    /**
     * Sets the start of the dragged list
     */
    public void setListStart(int listStart) {
        this.listStart = listStart;
    }

    /**
     * Sets the number of elements in the list
     */
    public void setListCount(int listCount) {
        this.listCount = listCount;
    }

    /**
     * Creates the dragged item drawable
     */
    private BitmapDrawable createDragDrawable(View child) {

        originalBounds = new Rect(child.getLeft(), child.getTop(),
                child.getRight(), child.getBottom());

        dragBounds = new Rect(originalBounds);

        // create original view holder representation of dragged view
        Bitmap bitmap = Bitmap.createBitmap(originalBounds.width(), originalBounds.height(), Bitmap.Config.ARGB_8888);
        child.draw(new Canvas(bitmap));

        BitmapDrawable drawable = new BitmapDrawable(child.getResources(), bitmap);

        // set values to original bounds (child view bounds)
        drawable.setBounds(dragBounds);
        return drawable;
    }

    /**
     * Gets the scroll listener that keeps track of the scrolled distance
     */
    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }
}
