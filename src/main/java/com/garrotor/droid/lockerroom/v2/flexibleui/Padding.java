/*
 * Immutable four-sided offsets, taken in top, right, bottom, left order, with value equality and a
 * pixel text form.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

public class Padding {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public Padding(int top, int right, int bottom, int left) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Any Padding subclass can be equal, so a Margin and a Padding with the same offsets compare
     * equal.
     */
    @Override
    public boolean equals(Object other) {
        boolean equal = false;
        if (other != null) {
            if (this == other) {
                equal = true;
            } else if (other instanceof Padding) {
                Padding b = (Padding) other;
                equal =  left == b.left &&
                         top   == b.top &&
                         right  == b.right &&
                         bottom == b.bottom;
            }
        }
        return equal;
    }

    /**
     * Prints in left, top, right, bottom order, unlike the constructor: new Padding(1, 2, 3, 4)
     * gives "4px 1px 2px 3px".
     */
    @Override
    public String toString() {
        return left + "px " + top +  "px " + right + "px " + bottom + "px";
    }
}
