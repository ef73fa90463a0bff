/*
 * Holds a horizontal and a vertical placement parsed from words such as "left" or "bottom", and
 * turns them into an android.view.Gravity bit mask or back into text. Each axis has its own enum,
 * whose DEFAULT value stands for an unset or unrecognised word. getGravity and toString both treat
 * DEFAULT much like centre.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.view.Gravity;

public class LayoutOrigin {
    /**
     * Both axes start as DEFAULT, and the no-argument constructor keeps them that way.
     */
    HorizontalOrigin horizontalOrigin = HorizontalOrigin.DEFAULT;
    VerticalOrigin verticalOrigin = VerticalOrigin.DEFAULT;

    public static final String LEFT_STR = "left";
    public static final String CENTER_STR = "center";
    public static final String RIGHT_STR = "right";
    public static final String TOP_STR = "top";
    public static final String BOTTOM_STR = "bottom";


    /**
     * Package-private, so only code in this package creates origins.
     */
    LayoutOrigin() { }

    LayoutOrigin(HorizontalOrigin horizontalOrigin, VerticalOrigin verticalOrigin) {
        this.horizontalOrigin = horizontalOrigin;
        this.verticalOrigin = verticalOrigin;
    }

    enum HorizontalOrigin {
        LEFT, CENTER, RIGHT, DEFAULT;

        /**
         * Case-insensitive, so "Left" and "LEFT" both give LEFT, while null or any other word
         * gives DEFAULT.
         */
        public static HorizontalOrigin origin(String value) {
            if (LEFT_STR.equalsIgnoreCase(value)) {
                return LEFT;
            } else if (CENTER_STR.equalsIgnoreCase(value)) {
                return CENTER;
            } else if (RIGHT_STR.equalsIgnoreCase(value)) {
                return RIGHT;
            }
            return DEFAULT;
        }
    }
    enum VerticalOrigin {
        TOP, CENTER, BOTTOM, DEFAULT;

        /**
         * Follows the same rules as the horizontal parser; the word "center" is shared by both
         * axes through CENTER_STR.
         */
        public static VerticalOrigin origin(String value) {
            if (TOP_STR.equalsIgnoreCase(value)) {
                return TOP;
            } else if (CENTER_STR.equalsIgnoreCase(value)) {
                return CENTER;
            } else if (BOTTOM_STR.equalsIgnoreCase(value)) {
                return BOTTOM;
            }
            return DEFAULT;
        }
    }


    /**
     * Builds the horizontal bits first and then ORs in the vertical bits, e.g. LEFT and BOTTOM
     * give Gravity.LEFT | Gravity.BOTTOM.
     */
    public int getGravity() {
        // A DEFAULT horizontal keeps this starting value rather than a horizontal-only flag.
        int gravity = Gravity.CENTER;

        if (this.horizontalOrigin == HorizontalOrigin.LEFT) {
            gravity = Gravity.LEFT;
        } else if (this.horizontalOrigin == HorizontalOrigin.RIGHT) {
            gravity = Gravity.RIGHT;
        } else if (this.horizontalOrigin == HorizontalOrigin.CENTER) {
            gravity = Gravity.CENTER_HORIZONTAL;
        }
        // A DEFAULT vertical adds no bits, so LEFT with DEFAULT yields just Gravity.LEFT.
        if (this.verticalOrigin == VerticalOrigin.TOP) {
            gravity |= Gravity.TOP;
        } else if (this.verticalOrigin == VerticalOrigin.BOTTOM) {
            gravity |= Gravity.BOTTOM;
        } else if (this.verticalOrigin == VerticalOrigin.CENTER) {
            gravity |= Gravity.CENTER_VERTICAL;
        }

        return gravity;
    }

    /**
     * DEFAULT prints as "center" on either axis, so an unset origin and an explicit centre both
     * render as "center center".
     */
    @Override
    public String toString() {
        String horizontal = CENTER_STR;
        String vertical = CENTER_STR;

        if (this.horizontalOrigin == HorizontalOrigin.LEFT) {
            horizontal = LEFT_STR;
        } else if (this.horizontalOrigin == HorizontalOrigin.RIGHT) {
            horizontal = RIGHT_STR;
        } else if (this.horizontalOrigin == HorizontalOrigin.CENTER) {
            horizontal = CENTER_STR;
        }

        if (this.verticalOrigin == VerticalOrigin.TOP) {
            vertical = TOP_STR;
        } else if (this.verticalOrigin == VerticalOrigin.BOTTOM) {
            vertical = BOTTOM_STR;
        } else if (this.verticalOrigin == VerticalOrigin.CENTER) {
            vertical = CENTER_STR;
        }
        return String.format("%s %s", horizontal, vertical);
    }
}
