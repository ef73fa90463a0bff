package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Holds parsed entries in sheet order plus a cache of resolved rules per lookup key.
 */
public class CSSStyleSheet
{
  private int portraitWidth;
  private int portraitHeight;
  private int landscapeWidth;
  private int landscapeHeight;

  private int viewportWidth;
  private int viewportHeight;

  private ArrayList<CSSEntry> entries;
  /**
   * Only rulesForElementChain writes here, and nothing in this class removes entries.
   */
  private HashMap<String, CSSRules> rulesCache = new HashMap<String, CSSRules>();

  public CSSStyleSheet(Context mContext, String sourceCode)
  {
    entries = CSSUIParser.parseEntries(mContext, sourceCode);
  }

  public CSSStyleSheet(ArrayList<CSSEntry> entries)
  {
    this.entries = entries;
  }

  @Override
  /**
   * Returns string representation of CSSUI-style sheet
   *
   * @return string representing CSS-UI style sheet
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (CSSEntry entry : entries)
    {
      sb.append(entry.getSelector().toString());
      sb.append(" {\n");
      sb.append(entry.getRules().toString());
      sb.append("}\n\n");
    }
    return sb.toString();
  }

  /**
   * Merges current style sheet with the one incoming
   *
   * @param styleSheetIn - style sheet which is going to overwrite current one (if other selectors doesn't exist in current style sheet)
   * @return updated - current style sheet
   */
  public CSSStyleSheet styleSheetByMergingStyleSheet(CSSStyleSheet styleSheetIn)
  {
    int size;
    boolean found;

    // making copy of current entries, so we could leave current sheet intact
    ArrayList<CSSEntry> mergedStyleEntries = new ArrayList<CSSEntry>(entries);
    // iterate over incoming style sheet entries and update ones with same selectors, if we don't find
    // any then add incoming style sheet entry to the end of mergedStyleEntries
    size = mergedStyleEntries.size();
    CSSEntry curEntry;
    CSSEntry another;
    for (CSSEntry sheetEntry : styleSheetIn.entries)
    {
      found = false;
      for (int j = 0; j < size; j++)
      {
        curEntry = mergedStyleEntries.get(j);
        if (sheetEntry.getSelector().equals(curEntry.getSelector()))
        {
          another = sheetEntry;
          // the rules are shared with the current sheet, so the merge goes into a copy
          CSSRules mergedRules = new CSSRules();
          mergedRules.mergeRules(curEntry.getRules(), true);
          mergedRules.mergeRules(another.getRules(), true);
          mergedStyleEntries.set(j, new CSSEntry(curEntry.getSelector(), mergedRules));
          found = true;
        }
      }
      if (!found)
      {
        mergedStyleEntries.add(sheetEntry);
      }
    }

    return new CSSStyleSheet(mergedStyleEntries);
  }

  /**
   * Finds rules per provided element chain and extra parameters.
   *
   * @param elementChain - provides the element chain for which rules are going to be found
   * @param extraParams  - extra parameters are used to match with contentType, name, layoutTemplate and menuSelectedCategory
   * @return rules compatible with provided element chain (and extra params, optionally)
   */
  public CSSRules rulesForElementChain(Context context, ArrayList<CSSElement> elementChain, HashMap<String, String> extraParams, boolean useCache)
  {
    CSSRules resultRules;
    ArrayList<CSSEntry> entriesCopy;
    String cacheKey;

    updateViewportSize(context);
    if (useCache)
    {
      cacheKey = buildCacheKey(elementChain, viewportWidth, viewportHeight, extraParams);
      resultRules = rulesCache.get(cacheKey);
      if (resultRules == null)
      {
        resultRules = new CSSRules();
      }
      else
      {
        // The cached object itself is returned, so all callers with this key share one instance.
        return resultRules;
      }
    }
    else
    {
      cacheKey = null;
      resultRules = new CSSRules();
    }

    // let's grab relevant entries and order them by score
    entriesCopy = new ArrayList<CSSEntry>();
    boolean valid;
    for (CSSEntry entry : this.entries)
    {
      valid = entry.getSelector().matchesElementChain(elementChain, viewportWidth, viewportHeight, extraParams) > 0;
      if (valid)
      {
        entriesCopy.add(entry);
      }
    }
    // Scores are recomputed on every comparison.
    Collections.sort(entriesCopy, new Comparator<CSSEntry>()
    {
      @Override
      public int compare(CSSEntry lhs, CSSEntry rhs)
      {
        int leftScore = 0;
        int rightScore = 0;
        leftScore = lhs.getSelector().matchesElementChain(elementChain, viewportWidth, viewportHeight, extraParams);
        rightScore = rhs.getSelector().matchesElementChain(elementChain, viewportWidth, viewportHeight, extraParams);
        return leftScore < rightScore ? -1 : leftScore > rightScore ? +1 : 0;
      }
    });

    CSSRules tempRules;

    for (CSSEntry entry : entriesCopy)
    {
      tempRules = entry.getRules();
      resultRules.mergeRules(tempRules, entry.getSelector().matchesLeafOfElementChain(elementChain, extraParams));
    }

    if (cacheKey != null && !rulesCache.containsKey(cacheKey))
    {
      rulesCache.put(cacheKey, resultRules);
    }

    return resultRules;
  }

  private boolean isLandscape(Context context)
  {
    return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  private Point getDisplaySize(Context context)
  {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    android.view.Display display = wm.getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    return size;
  }

  /**
   * The display size is read once per orientation; a width of 0 means not read yet. Later size
   * changes in the same orientation are not picked up.
   */
  private void updateViewportSize(Context context)
  {
    if (isLandscape(context))
    {
      if (landscapeWidth == 0)
      {
        Point size = getDisplaySize(context);
        landscapeWidth = size.x;
        landscapeHeight = size.y;
      }
      viewportWidth = landscapeWidth;
      viewportHeight = landscapeHeight;
    }
    else
    {
      if (portraitWidth == 0)
      {
        Point size = getDisplaySize(context);
        portraitWidth = size.x;
        portraitHeight = size.y;
      }
      viewportWidth = portraitWidth;
      viewportHeight = portraitHeight;
    }
  }

  /**
   * A null chain gives "", so all such lookups share one key. The params hash is appended once per
   * element.
   */
  private String buildCacheKey(ArrayList<CSSElement> elementChain, int width, int height, HashMap<String, String> params)
  {
    String result = "";
    if (elementChain != null)
    {
      StringBuilder sb = new StringBuilder();
      sb.append(width).append('x').append(height);
      for (CSSElement element : elementChain)
      {
        sb.append(element.hashCode());
        if (params != null)
        {
          sb.append(params.hashCode());
        }
      }
      result = sb.toString();
    }

    return result;

  }
}
