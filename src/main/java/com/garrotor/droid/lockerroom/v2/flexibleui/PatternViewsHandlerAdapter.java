/*
 * Supplies layout specs for a display block and a default set.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

import com.garrotor.capi.DisplayBlock;

public interface PatternViewsHandlerAdapter {
    public LayoutSpecs getLayoutSpecs(DisplayBlock cfg);
    public LayoutSpecs getDefaultLayoutSpecs();
}
