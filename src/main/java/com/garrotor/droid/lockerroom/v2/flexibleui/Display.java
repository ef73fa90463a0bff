/*
 * Holds a CSS display value as a flag: "none" hides, and any other string, null included, counts
 * as displayed and prints as "block".
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

public class Display
{
  private final static String NONE_VALUE = "none";
  private final static String BLOCK_VALUE = "block";

  private boolean displayed = true;

  public Display(String value)
  {
    this.displayed = !NONE_VALUE.equals(value);
  }

  public boolean isDisplayNone()
  {
    return displayed;
  }

  public String getStringValue()
  {
    return !displayed ? NONE_VALUE : BLOCK_VALUE;
  }
}
