/*
 * A row spec for the header part of a layout, with a flag that the parser sets on rows marked
 * "always".
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

public class LayoutHeaderRowSpecs extends LayoutRowSpecs implements Cloneable {
    public boolean alwaysDrawHeader; // only valid for header pattern

    /**
     * The implicit super constructor first sets the 4:3 ratio defaults, which the six copied
     * fields from base then overwrite; alwaysDrawHeader starts false.
     */
    public LayoutHeaderRowSpecs(LayoutRowSpecs base) {
        numberOfColumns = base.numberOfColumns;
        aspectRatio = base.aspectRatio;
        cellHeight = base.cellHeight;
        cellType = base.cellType;
        ratioWidth = base.ratioWidth;
        ratioHeight = base.ratioHeight;
    }

    /**
     * clone keeps the runtime type, so the cast holds and alwaysDrawHeader is copied along with
     * the inherited fields.
     */
    @Override
    public LayoutHeaderRowSpecs duplicate() {
        try {
            return (LayoutHeaderRowSpecs)this.clone();
        } catch (CloneNotSupportedException e) {
            // This should never happen
            throw new IllegalStateException();
        }
    }

}
