/*
 * Exposes the CSSElement associated with an implementing object.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

public interface CssElementInfo {
    CSSElement getCssElement();
}
