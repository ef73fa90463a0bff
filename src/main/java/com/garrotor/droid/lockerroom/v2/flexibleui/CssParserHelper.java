/*
 * Turns CSS-style property strings into numbers and into Point, Size, InterCellSpacing,
 * LayoutOrigin and Padding values. The multi-value parsers share one path: splitValues strips
 * every "px" and splits on whitespace, each token goes through parseIntSafe, and the token count
 * decides how the numbers are spread over the result. Empty input and unparseable numbers are
 * logged through Logger and fall back to zeros or a default LayoutOrigin.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.graphics.Point;

import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

public class CssParserHelper
{
  /**
   * Gets the offset information from string
   * @param value  input string
   * @return the offset(origin) object
   */
  public static Point getOffsetFromString(String value)
  {
    Point result;
    if (VerveUtils.isNullOrEmpty(value))
    {
      Logger.logWarning("getOffsetFromString - value is null");
      result = new Point();
    }
    else
    {
      String[] values = splitValues(value);
      // One value fills both axes, e.g. "4px" gives (4, 4); two values such as "4 8" give (4, 8);
      // any other count gives (0, 0) without a warning.
      if (values.length == 1)
      {
        int offset = parseIntSafe(values[0].trim());
        result = new Point(offset, offset);
      }
      else if (values.length == 2)
      {
        result = new Point(parseIntSafe(values[0].trim()), parseIntSafe(values[1].trim()));
      }
      else
      {
        result = new Point();
      }
    }
    return result;
  }


  /**
   * Parses a whole number and truncates toward zero when the text contains a dot, e.g. "12.7"
   * gives 12 and "-3.9" gives -3; null or unparseable text logs a warning and returns 0.
   */
  private static int parseIntSafe(String intString)
  {
    int result;

    result = 0;
    try
    {
      if (intString!=null && intString.contains(".")){
        result = (int) Float.parseFloat(intString);
      }
     else
      result = Integer.parseInt(intString);
    }
    catch (NumberFormatException e)
    {
      Logger.logWarning("Error converting String to Integer: " + intString);
    }

    return result;
  }

  /**
   * Gets the LayoutElement size(length/width) information from string
   * @param value  input string
   * @return the size object
   */
  public static Size getSizeFromString(String value)
  {
    Size result;
    if (VerveUtils.isNullOrEmpty(value))
    {
      Logger.logWarning("getSizeFromString - value is null !");
      result = new Size(0, 0);
    }
    else
    {
      String[] values = splitValues(value);
      // Same token rules as getOffsetFromString: one value fills both dimensions, two are passed
      // to Size in order, and any other count gives zeros.
      if (values.length == 1)
      {
        int size = parseIntSafe(values[0].trim());
        result = new Size(size, size);
      }
      else if (values.length == 2)
      {
        result = new Size(parseIntSafe(values[0].trim()), parseIntSafe(values[1].trim()));
      }
      else
      {
        result = new Size(0, 0);
      }
    }

    return result;
  }

  /**
   * Gets the Iner-space of the LayoutCell from string
   * @param value  input string
   * @return the object  with pair of horizontal and vertical Iner-space of cell
   */
  public static InterCellSpacing getSpacingFromString(String value)
  {
    InterCellSpacing result;
    if (VerveUtils.isNullOrEmpty(value))
    {
      Logger.logWarning("getSpacingFromString - value is null !");
      result = new InterCellSpacing(0, 0);
    }
    else
    {
      String[] values = splitValues(value);
      // One value sets both spacings, two are passed to InterCellSpacing in order, and any other
      // count gives zeros.
      if (values.length == 1)
      {
        int size = parseIntSafe(values[0].trim());
        result = new InterCellSpacing(size, size);
      }
      else if (values.length == 2)
      {
        result = new InterCellSpacing(parseIntSafe(values[0].trim()), parseIntSafe(values[1].trim()));
      }
      else
      {
        result = new InterCellSpacing(0, 0);
      }
    }
    return result;
  }

  /**
   * Converts string into valid Layout origin type. Fall back to default
   *
   * @param value string from CSS file containing origin value
   * @return LayoutOrigin obj
   */
  public static LayoutOrigin getOriginFromString(String value)
  {
    LayoutOrigin result;
    if (VerveUtils.isNullOrEmpty(value))
    {
      Logger.logWarning("getOriginFromString - value is null !");
      result = new LayoutOrigin();
    }
    else
    {
      String[] values = splitValues(value);
      // Needs exactly two tokens, horizontal first, each handed to the matching LayoutOrigin
      // origin lookup; any other count logs a warning and falls back to the default constructor.
      if (values.length == 2)
      {
        result = new LayoutOrigin(LayoutOrigin.HorizontalOrigin.origin(values[0].trim()), LayoutOrigin.VerticalOrigin.origin(values[1].trim()));
      }
      else
      {
        Logger.logWarning("getOriginFromString - not valid string for origin: " + value);
        result = new LayoutOrigin();
      }
    }
    return result;
  }

  /**
   * Removes "px" units and splits the value by whitespace
   *
   * @param value
   * @return String splitted
   */
  private static String[] splitValues(String value)
  {
    String[] splitted;
    // Every "px" substring is removed, not only suffixes, before splitting on runs of whitespace;
    // e.g. "10px  20px" becomes ["10", "20"].
    splitted = value.replace("px", "").split("\\s+");
    return splitted;
  }

  /**
   * Gets the padding from string
   *
   * @param value of the CSS padding from which the size should be created
   */
  public static Padding getPaddingFromString(String value)
  {
    Padding result;
    if (VerveUtils.isNullOrEmpty(value))
    {
      Logger.logWarning("getPaddingFromString - value is null !");
      result = new Padding(0, 0, 0, 0);
    }
    else
    {
      String[] values = splitValues(value);
      // One value pads all four sides; four values are read as top, left, bottom, right and passed
      // in that order; two or three values log a warning and give zero padding.
      if (values.length == 1)
      {
        int paddingValue = parseIntSafe(values[0]);
        result = new Padding(paddingValue, paddingValue, paddingValue, paddingValue);
      }
      else if (values.length == 4)
      {
        int paddingTop = parseIntSafe(values[0]);
        int paddingLeft = parseIntSafe(values[1]);
        int paddingBottom = parseIntSafe(values[2]);
        int paddingRight = parseIntSafe(values[3]);
        result = new Padding(paddingTop, paddingLeft, paddingBottom, paddingRight);
      }
      else
      {
        Logger.logWarning("getPaddingFromString - value not valid: " + value);
        result = new Padding(0, 0, 0, 0);
      }
    }
    return result;
  }

  public static float getFontSize(String value)
  {
    float result;
    result = 0;
    if (VerveUtils.isNullOrEmpty(value))
    {
      Logger.logWarning("getFontSize: invalid value: " + value);
    }
    else
    {
      String tempStr;
      // Unlike getFloat, a "px" unit is stripped first, so "14.5px" gives 14.5; unparseable text
      // logs a warning and returns 0.
      tempStr = value.replace("px", "");
      try
      {
        result = Float.parseFloat(tempStr);
      }
      catch (NumberFormatException e)
      {
        Logger.logWarning("getFontSize: invalid value: " + tempStr);
      }
    }
    return result;
  }

  /**
   * Parses the value as-is, so "3px" is rejected and 0 is returned with a warning.
   */
  public static float getFloat(String value)
  {
    float result;
    result = 0;
    if (VerveUtils.isNullOrEmpty(value))
    {
      Logger.logWarning("getFloat: invalid value: " + value);
    }
    else
    {
      try
      {
        result = Float.parseFloat(value);
      }
      catch (NumberFormatException e)
      {
        Logger.logWarning("getFloat: invalid value: " + value);
      }
    }

    return result;
  }

  /**
   * Uses Integer.parseInt directly, so "3.5" yields 0 with a warning, while parseIntSafe would
   * give 3.
   */
  public static int getInt(String value)
  {
    int result;
    result = 0;
    if (VerveUtils.isNullOrEmpty(value))
    {
      Logger.logWarning("getInt: invalid value: " + value);
    }
    else
    {
      try
      {
        result = Integer.parseInt(value);
      }
      catch (NumberFormatException e)
      {
        Logger.logWarning("getInt: invalid value: " + value);
      }
    }

    return result;
  }

}
