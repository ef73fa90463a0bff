package com.garrotor.droid.lockerroom.common;

import java.util.List;

/**
 * This generic class holds information about a row in a GridView. The following
 * info is contained:
 * <ul>
 *     <li>Type of row (desired number of items on the row, that is)</li>
 *     <li>List of cells to render on the row</li>
 *     <li>Index of the first cell on the row (for example it can be the index in a cell items list for data rows, it can represent the feature row, etc.)</li>
 *     <li>The width of an item cell on the row</li>
 * </ul>
 */
public class RowItem<T>{
    private List<T> cells;
    private int firstCellPos;
    private int cellWidth;
    private int cellHeight;
    private int imgWidth;
    private int imgHeight;

    private RowType rowType;
    /**
     * This enumeration defines the types of rows supported by UI widgets
     */
    public enum RowType {
        ROW_WITH_FEATURE_CELL,
        ROW_WITH_1_CELL,
        ROW_WITH_2_CELLS,
        ROW_WITH_3_CELLS,
        ROW_WITH_4_CELLS,
        ROW_WITH_LOADING_CELL,
        ROW_WITH_NO_ITEM_CELL
        };

    /**
     * @param rowType Type of the row (how many cells go there)
     * @param cells List of cells to be placed in this row
     * @param firstCellPos Index of the first cell in this row
     */
    public RowItem(RowType rowType, List<T> cells, int firstCellPos) {
        // Leaves cell and image sizes at 0, so their getters return 0 unless the longer
        // constructor is used.
        this(rowType, cells, firstCellPos, 0, 0, 0, 0);
    }

    /**
     * @param rowType Type of the row (how many cells go there)
     * @param cells List of cells to be placed in this row
     * @param firstCellPos Index of the first cell in this row
     * @param cellWidth The actual width of a cell on this row
     * @param cellHeight The actual height of a cell on this row
     * @param imgWidth The actual width of a cell's image view on this row
     * @param imgHeight The actual height of a cell's image view on this row
     */
    public RowItem(RowType rowType, List<T> cells, int firstCellPos, int cellWidth, int cellHeight, int imgWidth, int imgHeight){
        this.rowType = rowType;
        this.cells = cells;
        this.firstCellPos = firstCellPos;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
    }

    /**
     * Returns the type of this row
     */
    public RowType getRowType(){
        return rowType;
    }

    /**
     * Returns a list of cells laid at this row
     */
    public List<T> getCells(){
        return cells;
    }

    /**
     * Returns the number of cells on this row
     */
    public int getCellsCount(){
        // cells must be non-null; this method, getCellAt and getCellPosAt all read it.
        return cells.size();
    }

    /**
     * Returns the cell for a specified column index.
     *
     * @param index Column index of a cell
     */
    public T getCellAt(int index){
        // A column at or past the list size gives null instead of throwing, so a row can be asked
        // for more columns than it holds. A negative index still goes to List.get.
        return index < cells.size()? cells.get(index): null;
    }

    /**
     * Returns the index of the cell at a specified index. For example, if
     * this row has first four cells of a total of 25 cells laid out on the
     * screen, the first cell will return 0, and the last one - 3.
     *
     * @param index Column index of a cell
     */
    public int getCellPosAt(int index){
        // Maps a column to its overall cell position. For example, with firstCellPos 8, column 2
        // gives 10. A column at or past the list size gives -1.
        return index < cells.size()? firstCellPos + index: -1;
    }

    /**
     * Returns the width of a cell for this row type
     */
    public int getCellWidth(){
        return cellWidth;
    }

    /**
     * Returns the height of a cell for this row type
     */
    public int getCellHeight() {
        return cellHeight;
    }

    /**
     * Returns the width of a cell's image view for this row type
     */
    public int getImgWidth() {
        return imgWidth;
    }

    /**
     * Returns the height of a cell's image view for this row type
     */
    public int getImgHeight() {
        return imgHeight;
    }
}
