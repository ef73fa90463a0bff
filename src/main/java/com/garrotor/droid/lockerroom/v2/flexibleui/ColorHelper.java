package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.graphics.Color;
import android.text.TextUtils;

import com.garrotor.droid.lockerroom.common.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns CSS color strings into Android ARGB ints; malformed input logs and falls back.
 */
public class ColorHelper
{
    private final static String orangeName = "orange";
  private final static String brownName = "brown";
  private final static String magentName = "magent";
  private final static String grayName = "gray";
  private final static String clearName = "clear";

  public static int getColor(String stringColor)
  {
    return getColor(stringColor, Color.TRANSPARENT);
  }

  /**
   * Input is lowercased first. Tries hex, then rgba, then a few names, then Color.parseColor, and
   * a failure keeps defaultColor. An unparsable rgba() yields 0, not defaultColor.
   */
  public static int getColor(String stringColor, int defaultColor)
  {
    int result;

    result = defaultColor;
    if (!TextUtils.isEmpty(stringColor))
    {
      stringColor = stringColor.toLowerCase();
      if (stringColor.startsWith("#"))
      { // we got hex-color
        String hexColor;
        try
        {
          hexColor = getAndroidColorString(stringColor);
        }
        catch (IllegalArgumentException e)
        {
          Logger.logWarning(e.getMessage());
          return defaultColor;
        }
        try
        {
          result = Color.parseColor(hexColor);
        }
        catch (IllegalArgumentException e)
        {
          Logger.logWarning("ColorHelper - getColor: " + e.getMessage());
        }
      }
      else if (stringColor.startsWith("rgba"))
      {
        result = argbFromIOSSpecificValue(stringColor);
      }
      else
      {
        if (stringColor.equals(orangeName))
        {
          result = Color.rgb(255, 127, 0);
        }
        else if (stringColor.equals(brownName))
        {
          result = Color.rgb(153, 102, 51);
        }
        else if (stringColor.equals(magentName))
        {
          result = Color.parseColor("magenta");
        }
        else if (stringColor.equals(grayName))
        {
          result = Color.rgb(128, 128, 128);
        }
        else if (stringColor.equals(clearName))
        {
          result = Color.TRANSPARENT;
        }
        else
        {
          try
          {
            result = Color.parseColor(stringColor);
          }
          catch (IllegalArgumentException e)
          {
            Logger.logWarning("ColorHelper - getColor: " + e.getMessage());
          }
        }
      }
    }
    return result;
  }

  /**
   * Converts CSS order (alpha last) to Android #AARRGGBB. "#abc" gives "#FFaabbcc", "#11223344"
   * gives "#44112233", "#1122334" gives "#44112233" and "#11223" gives "#FF112233". Lengths 0-2
   * and 4 throw. Above 8, alpha is FF and only the first six digits are kept. Hex digits are
   * checked later by Color.parseColor.
   */
  public static String getAndroidColorString(String stringColor) throws IllegalArgumentException
  {
    String result;

    String hexColor = stringColor.substring(1);
    int len = hexColor.length();
    if (len < 3 || len == 4)
    {
      throw new IllegalArgumentException("Wrong color format: " + stringColor);
    }
    else if (len > 6)
    { // we got alpha
      String alpha = "FF";
      if (len == 8)
      {
        alpha = hexColor.substring(hexColor.length() - 2);
      }
      else if (len == 7)
      {
        alpha = hexColor.substring(hexColor.length() - 1);
        alpha = alpha + alpha;
      }
      result = "#" + alpha + hexColor.substring(0, 6);
    }
    else if (len == 3)
    { // chain like AAA
      String tempStr;
      tempStr = hexColor.substring(0, 1);
      String r = tempStr + tempStr;
      tempStr = hexColor.substring(1, 2);
      String g = tempStr + tempStr;
      tempStr = hexColor.substring(2);
      String b = tempStr + tempStr;
      result = "#" + "FF" + r + g + b;
    }
    else if (len == 5)
    { // pretend like alpha == FF, trying to obtain full hex-string
      String r = hexColor.substring(0, 2);
      String g = hexColor.substring(2, 4);
      String b = hexColor.substring(4);
      b = b + b;
      result = "#" + "FF" + r + g + b;
    }
    else if (len == 6)
    { // so it's FF777711 string
      result = "#" + "FF" + hexColor;
    }
    else
    {
      throw new IllegalArgumentException("Wrong color format: " + stringColor);
    }
    return result;
  }

  /**
   * IOS can define colors in ARGB format and retrieve them as RGBA, following code swaps alpha channel:
   */
  public static int rgbaToArgb(String strInvertedArgb)
  {
    return rgbaToArgb(strInvertedArgb, 0);
  }

  /**
   * Moves the low byte (alpha) to the top: 112233FF gives 0xFF112233. The mask drops the sign bits
   * brought in by >>. Input that does not parse as hex returns defValue.
   */
  public static int rgbaToArgb(String strInvertedArgb, int defValue)
  {
    int result;

    // can throw too:
    try
    {
      long parsedLong = Long.parseLong(strInvertedArgb, 16);
      result = (int) parsedLong;
      result = (result << 24 | result >> 8 & 0xFFFFFF);
    }
    catch (NumberFormatException e)
    {
      result = defValue;
    }

    return result;
  }

  /**
   * @param rgbaColor - the string which looks like: rgba(99.600000,131.88888,16.77777, 1)
   * @return the value representing ARGB color
   */
  public static int argbFromIOSSpecificValue(String rgbaColor)
  {
    int result;

    result = 0;
    Pattern p = Pattern.compile("(\\d+(?:[.]\\d+)?)[, ]+(\\d+(?:[.]\\d+)?)[, ]+(\\d+(?:[.]\\d+)?)[, ]+(\\d+(?:[.]\\d+)?)", Pattern.CASE_INSENSITIVE);
    Matcher m = p.matcher(rgbaColor);
    if (m.find())
    {
      if (m.groupCount() == 4)
      {
        try
        {
          int r = (int) Float.parseFloat(m.group(1));
          int g = (int) Float.parseFloat(m.group(2));
          int b = (int) Float.parseFloat(m.group(3));
          int a = parseColorComponent(m.group(4));

          result = a << 24 | r << 16 | g << 8 | b;
        }
        catch (NumberFormatException e)
        {
          Logger.logWarning("Error occurred while parsing CSS: invalid rgba() value: " + e.getMessage());
        }
      }
      else
      {
        Logger.logWarning("Error occurred while parsing CSS: invalid rgba() value");
      }
    }

    return result;

  }

  private static int parseColorComponent(String colorComponentString) throws NumberFormatException
  {
    float tempFloat;
    tempFloat = Float.parseFloat(colorComponentString);
    // it could be presented as #.##, then just scale it up:
    tempFloat *= 255.0f;

    return (int) tempFloat;
  }

  /**
   * Function which converts color to the String representing its hex RGB value
   * @param color - int value which represent ARGB color
   * @return String represents hex RGB value without alpha (ex. "#FFABCF"). Alpha
   *  removed since CSS doesn't support it for HTML colors.
   */
  public static String getCssColorString(int color)
  {
    // Drops alpha: 0x80FFABCF gives "#FFABCF".
    return String.format("#%06X", (0xFFFFFF & color));
  }

  /**
   * Function which converts color to its complement value without changing the alpha channel value
   * @param color - int value which represent ARGB color
   * @return int value which represents opposite color but with same alpha channel value
   */
  public static int getOpositeColor(int color)
  {
    // get alpha color component:
    final int aColor = Color.alpha(color);
    // get red color component:
    final int rColor = 0xFF & ~Color.red(color);
    // get green color component:
    final int gColor = 0xFF & ~Color.green(color);
    // get blue color component:
    final int bColor = 0xFF & ~Color.blue(color);
    // build the opposite color with ARGB color representation:
    return Color.argb(aColor, rColor, gColor, bColor);
  }
}
