/*
 * Same four offsets as Padding, reusing its equality and text form.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

public class Margin extends Padding {

    public Margin(int top, int right, int bottom, int left) {
        super(top, right, bottom, left);
    }
}
