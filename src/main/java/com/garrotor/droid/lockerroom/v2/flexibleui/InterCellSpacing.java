/*
 * Immutable pair of horizontal and vertical spacing values with value-based equality, hashing and
 * a text form.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

public final class InterCellSpacing {
    private final int horizontal;
    private final int vertical;

    public InterCellSpacing(int horizontal, int vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public int getHorizontal() {
        return horizontal;
    }

    public int getVertical() {
        return vertical;
    }

    /**
     * Two instances are equal only when both fields match, and a null or non-InterCellSpacing
     * argument gives false.
     */
    @Override
    public boolean equals(Object other) {
        boolean equal = false;
        if (other != null) {
            if (this == other) {
                equal = true;
            } else if (other instanceof InterCellSpacing) {
                InterCellSpacing b = (InterCellSpacing) other;
                equal =  horizontal == b.horizontal &&
                         vertical == b.vertical  ;
            }
        }
        return equal;
    }

    /**
     * Mixes both fields so that equal spacings hash alike, e.g. (2, 3) gives 31 * 2 + 3 = 65.
     */
    @Override
    public int hashCode() {
        return 31 * horizontal + vertical;
    }

    /**
     * Prints (2, 3) as "2px 3px".
     */
    @Override
    public String toString() {
        return horizontal + "px " + vertical +  "px";
    }
}
