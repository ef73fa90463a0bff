/*
 * Loads typefaces from the app assets under fonts/, caches each loaded Typeface by name, and
 * remembers names whose load threw, so a failed name returns null on later calls without touching
 * the assets again. Both collections belong to the instance and are created lazily on the first
 * createFont call.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.content.Context;
import android.graphics.Typeface;

import com.garrotor.droid.lockerroom.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class FontHelper
{
  private HashMap<String, Typeface> fontCache;
  private ArrayList<String> failedFonts;

  public Typeface createFont(String fontName, Context context)
  {
    Typeface typeface;
    if (failedFonts == null)
    {
      failedFonts = new ArrayList<String>();
    }
    else if (failedFonts.contains(fontName))
    {
      return null;
    }

    typeface = null;
    if (fontCache == null)
    {
      fontCache = new HashMap<String, Typeface>();
    }
    else
    {
      typeface = fontCache.get(fontName);
    }
    if (typeface == null)
    {
      try
      {
        typeface = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s", fontName));
        if (typeface != null)
        {
          fontCache.put(fontName, typeface);
        }
      }
      catch (RuntimeException exc)
      {
        // Recording the name here is what makes the early null return above apply on later calls.
        failedFonts.add(fontName);
        Logger.logWarning("FontHelper: Invalid font or font does not exists !!!");
      }
    }

    return typeface;
  }
}
