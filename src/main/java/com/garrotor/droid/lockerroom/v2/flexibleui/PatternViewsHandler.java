package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.PartnerModules;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssViewHelper;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class that encapsulates the logic for calculating the CellSpecs, used
 * by PatternViews for drawing cells
 *
 * @param <T> the kind of object that we will operate on
 */
public class PatternViewsHandler<T> implements Cloneable {
    
    private static final boolean isTablet = VerveUtils.isTablet();
    
    private PatternViewsHandlerAdapter adapter;
    
    /**
     * ArrayList whose get() wraps the index modulo the size, so a short pattern repeats over any
     * number of cells. On an empty list get() throws ArithmeticException (modulo by zero). A
     * negative index still throws IndexOutOfBoundsException.
     */
    private static class CircularList<T> extends ArrayList<T> {
        
        CircularList() {
        }
        
        CircularList(CircularList list) {
            super(list);
        }
        
        @Override
        public T get(int index) {
            return super.get(index % this.size());
        }
    }
    
    private LayoutSpecs layoutSpecs;
    private ArrayList<LayoutHeaderRowSpecs> headerRows = new ArrayList<>();
    private CircularList<LayoutRowSpecs> repeatRows;
    private ArrayList<CellSpecs> headerCells = new ArrayList<>();
    private ArrayList<CellSpecs> bodyCells = new ArrayList<>();
    private HashMap<String, String> cssAttrs;
    private boolean notSearch = true;
    
    /**
     * Finds the layout specs for the given section config. Throws an IllegalArgumentException if the adapter is not set.
     *
     * @param config the section config
     * @return the layout specs returned by the adapter
     */
    private LayoutSpecs resolveLayoutSpecs(DisplayBlock config) {
        if (adapter == null) {
            throw new IllegalArgumentException("PatternViewsHandlerAdapter not set !!!");
        }
        
        return adapter.getLayoutSpecs(config);
    }
    
    /**
     * Use this to set a custom handler.
     *
     * @param adapter the handler of the layout specs
     */
    public void setAdapter(PatternViewsHandlerAdapter adapter) {
        this.adapter = adapter;
    }
    
    /**
     * Helper method to compute GCD(n1, n2) Euclid's algorithm
     */
    private int gcd(int n1, int n2) {
        // Euclid's algorithm. Example: gcd(4, 6) goes (6, 4), then (4, 2), then (2, 0), and
        // returns 2. gcd(n, 0) returns n.
        int temp;
        
        while (n2 > 0) {
            temp = n1 % n2;
            n1 = n2;
            n2 = temp;
        }
        return n1;
    }
    
    /**
     * Helper method to compute LCM(n1, n2) = (n1 x n2) / GCD(n1, n2)
     */
    private int lcm(int n1, int n2) {
        // Divides before multiplying to keep the intermediate value small, e.g. 6 / gcd(4, 6) * 4
        // = 12. If both arguments are zero, this divides by zero.
        return n2 / gcd(n1, n2) * n1;
    }
    
    /**
     * Helper method to compute the the Least Common Multiple (LCM) of all integers in the input list
     * LCM(a,b,c) = LCM(a, LCM(b,c)) = LCM(LCM(a,b),c) = LCM(LCM(a,c),b)
     */
    private int lcmOfList(ArrayList<Integer> list) {
        int size = list.size();
        // The list must be non-empty. getColumnCount only calls this after checking.
        int currentLCM = list.get(0);
        
        for (int i = 1; i < size; i++) {
            currentLCM = lcm(currentLCM, list.get(i));
        }
        return currentLCM;
    }
    
    /**
     * Computes the correct number of columns needed for grid view. In order to correctly display the layout, it is necessary to
     * compute the Least Common Multiple of all the column counts from the layoutSpecs.
     */
    public int getColumnCount() {
        // Requires initPatternHandling to have set layoutSpecs first. Example: a header row of 3
        // columns and repeat rows of 2 and 3 columns give lcm(3, 2, 3) = 6, so every row width divides the
        // grid span evenly.
        int columnCount;
        LayoutSpecs ls = layoutSpecs;
        
        ArrayList<Integer> tempColumnCount = new ArrayList<>();
        
        if (headerCells.size() > 0) {
            for (LayoutHeaderRowSpecs r : this.headerRows) {
                tempColumnCount.add(r.numberOfColumns);
            }
        }
        
        List<LayoutRowSpecs> repeatPattern = ls.getRepeatPattern();
        if (repeatPattern != null && repeatPattern.size() > 0) {
            for (LayoutRowSpecs s : repeatPattern) {
                tempColumnCount.add(s.numberOfColumns);
            }
        } else {
            // Header row widths are used only when there is no repeat pattern, the same fallback
            // initPatternHandling uses.
            List<LayoutHeaderRowSpecs> headerPattern = ls.getHeaderPattern();
            if (headerPattern != null) {
                for (LayoutRowSpecs s : headerPattern) {
                    tempColumnCount.add(s.numberOfColumns);
                }
            }
        }
        
        if (tempColumnCount.size() == 0) {
            Logger.logWarning("This should not happen column count is zero!!!");
            // Falls back to 1 so lcmOfList never receives an empty list.
            columnCount = 1;
        } else {
            columnCount = lcmOfList(tempColumnCount);
        }
        return columnCount;
    }
    
    /**
     * Gets the cell specs for the given position in the grid.
     *
     * @param position the position in the grid
     * @return the non null cell specs object
     */
    public CellSpecs getCellSpecs(int position) {
        CellSpecs cell;
        // Positions below the header cell count are header cells. Later positions index bodyCells,
        // shifted back by that count.
        if (position < this.headerCells.size()) {
            cell = this.headerCells.get(position);
        } else {
            int offset = this.headerCells.size() == 0 ? 0 : this.headerCells.size();
            cell = this.bodyCells.get(position - offset);
        }
        
        return cell;
    }
    
    /**
     * Gets the row specs for the given position in the grid.
     *
     * @param position the position in the grid
     * @return the non null row specs
     */
    public LayoutRowSpecs getRowSpecs(int position) {

        LayoutRowSpecs rs;
        if (position < this.headerCells.size()) {
            /**
             * For the header cells renderer we look in the headerRows list that
             * contains entries for the number of columns for each header row
             * view. And to find out the row for the
             * cell based on its position in the headerCells list we need to
             * partially sum-up the number of columns. So's a cell pos
             * 4(0-based) with 2x3(two rows and 3 columns) we want to add up
             * columns in the header rows until we reach position 4, so first
             * row sum=3 and second row sum=6, now pos 4 is smaller than 6 even
             * if it is bigger than 3 so it is second row
             */
            
            int sum = 0;
            LayoutHeaderRowSpecs r;
            for (Iterator<LayoutHeaderRowSpecs> it = headerRows.iterator(); it.hasNext();) {
                r = it.next();
                sum = sum + r.numberOfColumns;
                if (position < sum) {
                    return r;
                }
            }
            rs = headerRows.get(position);
        } else {
            // repeatRows holds one entry per cell, so body cells cycle through it. Example: rows A
            // (2 columns) and B (3 columns) give [A,A,B,B,B], and body cell 7 maps to 7 % 5 = 2,
            // which is B.
            rs = this.repeatRows.get(position - this.headerCells.size());
        }
        
        return rs;
    }
    
    /**
     * Gets the number of columns of the given row in the grid.
     *
     * @param row the row in the grid
     * @return the number of columns of the row
     */
    public int getRowColumnCount(int row) {
        LayoutRowSpecs rs;
        // Rows below the visible header row count come from headerRows. Later rows walk
        // repeatRows row by row, which wraps around.
        if (row < headerRows.size()) {
            rs = headerRows.get(row);
        } else {
            int idx = 0;
            for (int r = 0; r < row - headerRows.size(); r++) {
                idx = (idx + this.repeatRows.get(idx).numberOfColumns) % this.repeatRows.size();
            }
            rs = this.repeatRows.get(idx);
        }
        
        return rs.numberOfColumns;
    }
    
    /**
     * Helper method for checking if the given ContentItem has a thumbnail url or not.
     *
     * @param ci the item to check
     * @return true if the item has a thumbnail url
     */
    private boolean hasThumbnail(ContentItem ci) {
        boolean hasThumnail;
        
        MediaItem mediaItem = VerveUtils.getMediaItemWithThumbUrl(ci);
        hasThumnail = mediaItem != null;
        
        return hasThumnail;
    }
    
    /**
     * Computes the CellSpecs object for the given item with the given layout specs for the width. the items may be both ContentItems
     * and MediaItems.
     *
     * @param o  the object we want to draw
     * @param ls the layout specs for the object
     * @return a non null CellSpecs object
     */
    private CellSpecs createCellSpecs(T o, LayoutRowSpecs ls, int availableWidth, Context context) {
        CellSpecs cs = new CellSpecs();
        // Rounds up so the cells never fall short of the available width. Example: 1000 px over 3
        // columns gives 334 each, 2 px more than the total.
        cs.width = (ls.numberOfColumns != 1) ? (int) Math.ceil((double) (availableWidth) / ((double) ls.numberOfColumns)) :
                availableWidth;

        // getCellImageURL reports portrait media through this one-element array.
        boolean[] isPortrait = new boolean[] {false}; // Pass by reference through an array

        boolean isContentItem = o instanceof ContentItem;

        // cellHeight 0 means the height comes from the ratio, e.g. width 334 at 4:3 gives 334 / 4
        // * 3 = 250. In that case ratioWidth must be nonzero.
        if (ls.cellHeight == 0) {
            cs.height = (int) ((double) cs.width / ls.ratioWidth * ls.ratioHeight);
        } else {
            // A positive cellHeight is in dips and is converted to pixels. A negative one means
            // WRAP_CONTENT.
            cs.height = (ls.cellHeight > 0) ? VerveUtils.pixFromDip(ls.cellHeight, context) :
                    ViewGroup.LayoutParams.WRAP_CONTENT;
            cs.isCellHeight = true;
        }
        // When no media item is found here, imageUrl stays null and hasImage ends up false.
        if (usesThumbnailLayout(ls)) {
            
            MediaItem mi = null;
            if (isContentItem) {
                mi = VerveUtils.getMediaItemWithThumbUrl((ContentItem) o);
            } else if (o instanceof MediaItem) {
                mi = (MediaItem) o;
            }
            
            if (mi != null) {
                
                // aspect ratio for thumbs is 4/3 or 16/9
                cs.imageHeight = cs.height;
                // Example: height 90 gives width 160 at 16:9, or 120 at 4:3.
                if (VerveUtils.useWideScreenThumbnails()) {
                    cs.imageWidth = (int) (cs.height * (16d / 9d));    
                } else {
                    cs.imageWidth = (int) (cs.height * (4d / 3d));                    
                }

                // but width cannot be more than 50% of the item on tablets phones 40%
                float maxWidth = cs.width * (isTablet ? 0.5f : 0.4f);
                // Scales both sides by the same ratio to keep the aspect ratio. Example: a phone
                // cell 300 wide caps the width at 120, so a 160x90 thumb becomes 120x67.
                if (cs.imageWidth > maxWidth) {
                    float ratio = maxWidth / cs.imageWidth;
                    cs.imageWidth = (int) maxWidth;
                    cs.imageHeight = (int) (cs.imageHeight * ratio);
                }
                // portrait media only constrains the thumbnail height
                if (mi.getHeight() > mi.getWidth()) {
                    cs.imageUrl = VerveUtils.getThumbUrl(mi, 0, cs.imageHeight, false);
                    isPortrait[0] = true;
                } else {
                    cs.imageUrl = VerveUtils.getThumbUrl(mi, cs.imageWidth, cs.imageHeight, true);
                }
            }
        } else if (usesSquarishLayout(ls)) {
            // With a fixed cell height the image is 4:3 from the cell width, regardless of the
            // height, e.g. width 320 gives 240.
            if (cs.isCellHeight) {
                cs.imageWidth = cs.width;
                cs.imageHeight = (int) (((double) cs.imageWidth) / 4.0 * 3.0);
            } else {
                cs.imageWidth = cs.width;
                cs.imageHeight = cs.height;
            }
            
            cs.imageUrl = PatternViewHolderHelper.getCellImageURL(o, cs.imageWidth, cs.imageHeight, isPortrait);
        } else {
            
            if (cs.isCellHeight) {
                // always show square images for expanded cells
                cs.imageWidth = Math.min(cs.height, cs.width);
                // Here imageWidth is already at most the height, so the image is a square of side
                // min(height, width), e.g. height 200 and width 334 give 200x200.
                cs.imageHeight = Math.min(cs.height, cs.imageWidth);
            } else {
                cs.imageWidth = cs.width;
                cs.imageHeight = cs.height;
            }
            
            cs.imageUrl = PatternViewHolderHelper.getCellImageURL(o, cs.imageWidth, cs.imageHeight, isPortrait);
        }
        
        cs.hasImage = !TextUtils.isEmpty(cs.imageUrl);
        cs.isPortrait = isPortrait[0];
        
        return cs;
    }
    
    /**
     * Internal helper method to tell if the header row should be drawn. If that is the case or not depends on the items in the row
     * and the layout specs for the row.
     *
     * @param itemsWithThumb  a BitSet with true bits denoting the items that has thumbnails
     * @param rs              the row specs
     * @param startFromColumn the first column from the items list, this is to keep track of items processed in previous rows
     * @return true if and only if at least one of the items in the row should be drawn or the layoutSpec forces that
     */
    private boolean isHeaderVisible(BitSet itemsWithThumb, LayoutHeaderRowSpecs rs, int startFromColumn) {
        boolean show;
        boolean empty = false;
        
        /**
         * If at least one of the items in the row wants to be displayed or the
         * pattern says that the row should always be displayed then show the
         * header else hide the row.
         */
        // Only this row's own columns are scanned. alwaysDrawHeader counts for any row with at
        // least one column.
        int numOfCols = startFromColumn + rs.numberOfColumns;
        for (int i = startFromColumn; i < numOfCols; i++) {
            if (itemsWithThumb.get(i) || rs.alwaysDrawHeader) {// index starts
                // from 0
                empty = true;
                break;
            }
        }
        show = empty;
        
        return show;
    }
    
    /**
     * Helper method to sum up the number of columns on each row in the header pattern.
     *
     * @param headerRows the specs
     * @return sum of all columns in all header rows
     */
    private int totalHeaderColumns(ArrayList<LayoutHeaderRowSpecs> headerRows) {
        // An empty header pattern gives 0.
        int result = 0;
        for (LayoutHeaderRowSpecs r : headerRows) {
            result = result + r.numberOfColumns;
        }
        return result;
    }
    
    /**
     * Initializes the information needed for the pattern handling. For each section (and thus a page) we must do a one time set up
     * of a bunch of structures to be able to calculate the location of an item and how to draw it.
     *
     * @param items the list of items that we will display on the grid.
     * @param db    the section that the items belong to or that does not matter for layout purposes
     * @param add   set this to true if the items are appended to already existing items on the same grid, otherwise false
     */
    public void initPatternHandling(List<T> items, DisplayBlock db, boolean add, int availableWidth, Context context) {
        // copy list to avoid side effects
        items = new ArrayList<>(items);
        int size = items.size();
        // Only the first item's type is checked before the last item is cast. When the first item
        // is a ContentItem, the last one must be too.
        if (size > 0 && items.get(0) instanceof ContentItem &&
                "loadMore".equals(((ContentItem) items.get(size - 1)).getExternalId())) {
            // remove the load more item before doing layout
            items.remove(size - 1);
            size--;
        }
        
        // Recomputed on every call, including appends.
        notSearch = db.getPartnerModuleId() != PartnerModules.SEARCH;

        List<LayoutHeaderRowSpecs> headerPattern;

        int numOfExistingBodyCells = 0;


        int numOfCols;
        // A full rebuild resets specs, CSS attributes, rows and cells. Appending (add == true)
        // keeps them all and requires a previous non-appending call, since repeatRows is still
        // null before that.
        if (!add) {

            this.layoutSpecs = resolveLayoutSpecs(db);
            this.cssAttrs = CssViewHelper.createCSSAttributes(db);

            // pre-process the repeating pattern and the header pattern
            this.repeatRows = new CircularList<>();
            
            List<LayoutRowSpecs> repeatPattern = this.layoutSpecs.getRepeatPattern();
            if (repeatPattern != null) {
                // Each row spec is added once per column, so repeatRows has one entry per cell.
                for (LayoutRowSpecs s : repeatPattern) {
                    int cnt = s.numberOfColumns;
                    for (int c = 0; c < cnt; c++) {
                        this.repeatRows.add(s);
                    }
                }
            }
            
            if (this.repeatRows.size() == 0) {
                // Falls back to the header pattern when there is no repeat pattern. If both are
                // empty, repeatRows stays empty and the first body cell makes CircularList.get
                // throw.
                for (LayoutRowSpecs s : this.layoutSpecs.getHeaderPattern()) {
                    int cnt = s.numberOfColumns;
                    for (int c = 0; c < cnt; c++) {
                        this.repeatRows.add(s);
                    }
                }
            }
            
            
            this.headerCells.clear();
            this.bodyCells.clear();
            
            this.headerRows.clear();
            /**
             * Search module does not have header patterns
             */
            if (notSearch) {
                numOfCols = items.size();
                headerPattern = this.layoutSpecs.getHeaderPattern();
                // The header pattern must be a non-null ArrayList, or this cast fails.
                int numOfHCols = totalHeaderColumns((ArrayList<LayoutHeaderRowSpecs>) headerPattern);
                BitSet skipHeaderSet = new BitSet(numOfHCols);// bits denoting
                // which items will
                // be visible
                // according to the
                // header pattern
                for (int i = 0; i < numOfHCols && i < numOfCols; i++) {
                    // Bit i is set when item i would show an image: a ContentItem with a
                    // thumbnail, or any MediaItem. Only items within the header pattern's total
                    // column count are checked.
                    Object o = items.get(i);
                    if (o instanceof ContentItem) {
                        if (hasThumbnail((ContentItem) o)) {
                            skipHeaderSet.set(i);
                        }
                    } else if (o instanceof MediaItem) {
                        skipHeaderSet.set(i);
                    }
                    
                }
                
                // Visibility is decided by pattern positions, but cells are filled from item 0 in
                // the first visible row. Items belonging to a hidden row therefore move into the
                // next visible row.
                int colCursor = 0;// moves from left to right for the columns
                
                // go over each row definition and decide how to show it
                // if according to skipHeaderSet the row does not have any items
                // then it will not be shown
                for (LayoutHeaderRowSpecs rs : headerPattern) {
                    if (isHeaderVisible(skipHeaderSet, rs, colCursor)) {
                        // display this row
                        this.headerRows.add(rs);
                    }
                    colCursor = colCursor + rs.numberOfColumns;
                }// for ends header row loop
                
                // go over the columns and add the tile specs for each, the
                // order of processing will be dictated
                // by the number of columns for each actual displayed row
                int sizeOfHeader = this.headerRows.size();
                if (sizeOfHeader > 0) {
                    LayoutHeaderRowSpecs rs;
                    int from = 0;
                    for (int rowIdx = 0; rowIdx < sizeOfHeader; rowIdx++) {
                        rs = this.headerRows.get(rowIdx);
                        for (int colIdx = 0; colIdx < rs.numberOfColumns; colIdx++) {
                            // When the items run out the row stops early, so there can be fewer
                            // header cells than header columns. Every later row then stops at
                            // once, because from only grows.
                            if (from + colIdx >= numOfCols) {
                                // we have processed all items
                                from = from + rs.numberOfColumns;
                                break; //bail out from processing columns
                            }
                            
                            this.headerCells.add(createCellSpecs(items.get(from + colIdx), rs, availableWidth, context));
                        }// for ends columns loop
                        // fast forward to the next row
                        from = from + rs.numberOfColumns;
                        
                    }// for ends row loop
                }
            }
        } else {
            // add items at end of the body cells list
            numOfExistingBodyCells = this.bodyCells.size();
        }
        // prepare to process the rest of the items as body rows with the
        // body repeat pattern
        int rowOffset = (this.headerCells.size() == 0) ? 0 : this.headerCells.size();
        // Appended items are all new, so they start at item 0. numOfExistingBodyCells continues
        // the repeat pattern where the body left off. Example: after 5 body cells with 3 pattern
        // entries, the first new item uses entry 5 % 3 = 2.
        if (add) {
            // throw away the index offset
            rowOffset = 0;
        }
        for (int i = rowOffset; i < size; i++) {
            this.bodyCells.add(createCellSpecs(items.get(i),
                    this.repeatRows.get(i + numOfExistingBodyCells - rowOffset),
                    availableWidth,
                    context));
        }

    }
    
    /**
     * Helper method to check if the layout specs indicates that we should use a thumbnail
     *
     * @param ls the layout specs to check
     * @return true if the given layout specs indicates that a thumbnail should be used
     */
    private boolean usesThumbnailLayout(LayoutRowSpecs ls) {
        // cellType must be non-null. Only these four values select the thumbnail layout.
        boolean tb = ls.cellType.equals("thumbnail-on-left") ||
                ls.cellType.equals("thumbnail-on-right") ||
                ls.cellType.equals("thumbnail-on-left-with-body") ||
                ls.cellType.equals("thumbnail-on-right-with-body");
        
        return tb;
    }
    
    /**
     * Helper method to check if the layout specs indicates that we should force a layout with title above image/video
     *
     * @param ls the layout specs to check
     * @return true if the given layout specs indicates that a squarish layout should be used
     */
    private boolean usesSquarishLayout(LayoutRowSpecs ls) {
        boolean tb = ls.cellType.equals("squarish-with-title-above") ||
                ls.cellType.equals("squarish-with-title-below");
        
        return tb;
    }
    
    /**
     * Gets the CSS attributes for the most recently processed section
     *
     * @return maybe null
     */
    public HashMap<String, String> getCurrentSectionCssAttrs() {
        return this.cssAttrs;
    }
    
    /**
     * Creates a copy of this handler that keeps the adapter but has its pattern state (rows, cells, layout specs and CSS
     * attributes) reset.
     *
     * @return a non-null new Pattern Handler instance
     */
    public PatternViewsHandler<ContentItem> duplicate() {
        try {
            // clone() is shallow, so the copy shares the adapter. Every per-section list is
            // replaced so the two handlers never share cell state.
            PatternViewsHandler<ContentItem> result = (PatternViewsHandler<ContentItem>) this.clone();
            
            result.headerRows = new ArrayList<>();
            result.repeatRows = null;
            result.headerCells = new ArrayList<>();
            result.bodyCells = new ArrayList<>();
            
            result.layoutSpecs = null;
            result.cssAttrs = null;
            result.notSearch = true;

            return result;
        } catch (CloneNotSupportedException c) {
            // not possible
        }
        
        // Only reached if clone() throws, which this Cloneable class does not do.
        throw new IllegalStateException();
    }
    
    /**
     * The little object that holds info for a cell on the grid
     */
    public static class CellSpecs {
        public int width;
        public int height;
        public int imageWidth;
        public int imageHeight;
        /**
         * A convenience flag to know if we would _attempt_ to render an image in this cell. if this flag is set to false then the
         * value of {@link CellSpecs#imageUrl} will be null or empty and code needn't bother to check for empty url. A value of
         * true does not guarantee there it will indeed be an image rendered but it WILL be an attempt to render the image
         */
        public boolean hasImage;
        public String imageUrl;
        /**
         * True when height came from cellHeight (pixels or WRAP_CONTENT) rather than from the
         * width ratio.
         */
        public boolean isCellHeight;
        public boolean isPortrait;
    }
}
