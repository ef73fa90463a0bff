/*
 * Describes one row of a layout pattern: its column count, its cell height given either in pixels
 * or as an aspect ratio, and its cell type. The parser fills instances field by field. toString
 * prints them back in spec-string form, duplicate copies them, and a static lookup maps cell types
 * to text-only view types.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.text.TextUtils;

import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewHolderHelper.ViewType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LayoutRowSpecs implements Cloneable {
    public int numberOfColumns;
    public String aspectRatio;
    public int cellHeight;
    public String cellType;
    public int ratioWidth; // results of aspect ratio parsing
    public int ratioHeight; // results of aspect ratio parsing

    /**
     * Rows without an aspect ratio keep this 4:3 ratio, since the parser only overwrites the ratio
     * fields when a ratio is given.
     */
    LayoutRowSpecs() {
        ratioWidth = 4;
        ratioHeight = 3;
    }

    /**
     * An aspect ratio is printed in place of the height. A row with 1 column, no ratio, height 110
     * and type "thumbnail-on-right" prints "1 110px thumbnail-on-right", and a null cellType
     * prints as "null".
     */
    @Override
    public String toString() {
        return String.format(Locale.US,
                "%d %s %s",
                numberOfColumns,
                (!TextUtils.isEmpty(aspectRatio)) ? aspectRatio :
                        String.format(Locale.US, "%dpx", cellHeight),
                cellType);

    }

    // Maps a cell type to the view type id of its text-only complement; 7 is the fallback
    public static int getTextOnlyComplementViewType(String cellType) {
        // Any cell type not named below, null included, keeps this value; the thumbnail branch
        // sets it again explicitly.
        int viewType = ViewType.TEXT_ONLY;

        // Rebuilt on each call; it groups the photo-based types that share the with-body
        // complement.
        List<String> complementCellTypes = new ArrayList<String>(Arrays.asList(
                "text-only-with-body",
                "title-over-photo",
                "title-below-photo",
                "body-below-photo"));
        if ("thumbnail-on-left".equals(cellType) ||
            "thumbnail-on-right".equals(cellType)) {
            viewType = ViewType.TEXT_ONLY;
        } else if ("thumbnail-on-left-with-body".equals(cellType) ||
                   "thumbnail-on-right-with-body".equals(cellType) ||
                   complementCellTypes.contains(cellType)){
            viewType = ViewType.TEXT_ONLY_WITH_BODY;
        } else if ("title-over-photo-underlined-with-details".equals(cellType)) {
            // Two cell types map to the underlined-with-details complement: this one and
            // "text-only-underlined-with-details".
            viewType = ViewType.TEXT_ONLY_UNDERLINED_WITH_DETAILS;
        } else if ("title-over-photo-underlined".equals(cellType)) {
            viewType = ViewType.TEXT_ONLY_WITH_BODY_UNDERLINED;
        } else if ("text-only-tall-with-body".equals(cellType)) {
            viewType = ViewType.TEXT_ONLY_TALL_WITH_BODY_TYPE;
        } else if ("text-only-underlined-with-details".equals(cellType)) {
            viewType = ViewType.TEXT_ONLY_UNDERLINED_WITH_DETAILS;
        } else if ("list_adview_placeholder".equals(cellType)){
            viewType = ViewType.ADVIEW_PLACEHOLDER;
        }
        return viewType;
    }

    /**
     * A field-by-field clone. The fields are primitives and immutable Strings, so changing the
     * copy leaves the original alone. The class implements Cloneable, which is why the catch
     * branch is not expected to run.
     */
    public LayoutRowSpecs duplicate() {
        try {
            return (LayoutRowSpecs)this.clone();
        } catch (CloneNotSupportedException e) {
            // This should never happen
            throw new IllegalStateException();
        }
    }

}
