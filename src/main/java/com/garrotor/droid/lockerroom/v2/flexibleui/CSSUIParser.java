package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.content.Context;
import android.text.TextUtils;

import com.garrotor.droid.lockerroom.common.Logger;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSSUIParser
{
  public static ArrayList<CSSEntry> parseEntries(Context mContext, String strIn)
  {
    ArrayList<CSSEntry> result;
    ArrayList<CSSEntry> tempList;

    result = new ArrayList<CSSEntry>();
    strIn = removeComments(strIn);

    // find out if there no media queries at all, if true then just parse it as a block
    Pattern p = Pattern.compile("@media ([^{]*)[{]", Pattern.CASE_INSENSITIVE);
    Matcher m = p.matcher(strIn);
    int mEnd = 0;
    int mStart = 0;
    int blockEnd;
    int strLen = 0;
    if (!m.find())
    { // no media queries were found, then just parse the block
      tempList = parseRuleBlocks(strIn, null);
      result.addAll(tempList);
    }
    else
    {
      // The probing find() consumed the first match, so the scan must restart.
      m.reset();
      strLen = strIn.length();
      // trying to seek media queries
      while (m.find())
      {
        if (m.groupCount() == 1)
        {
          String mediaBlock = m.group(0);
          String mediaContent = m.group(1);
          mStart = m.start(0);
          // The search starts at '@', so the first '{' found is the media block's own.
          blockEnd = findBlockEnd(strIn, mStart);

          if (blockEnd == -1)
          {
            Logger.logWarning("CSS Error: unmatched curly brackets!");
            return null;
          }

          // looking for non-media queries:
          if (mStart - mEnd > 3)
          {
            String tempStr = strIn.substring(mEnd, mEnd + mStart - mEnd).trim();
            tempList = parseRuleBlocks(tempStr, null);
            result.addAll(tempList);
          }

          // now parse media inner block:
          CSSMedia media = CSSMedia.mediaFromString(mContext, mediaContent);
          // Spans from just after the media's '{' to just before its closing '}', since blockEnd
          // is one past it.
          tempList = parseRuleBlocks(strIn.substring(mStart + mediaBlock.length(), blockEnd - 1), media);
          result.addAll(tempList);
          mEnd = blockEnd;
        }
      }

      // looking for rules after media queries:
      if (strLen - mEnd > 3)
      {
        String tempStr = strIn.substring(mEnd, mEnd + strLen - mEnd).trim();
        tempList = parseRuleBlocks(tempStr, null);
        result.addAll(tempList);
      }
    }

    return result;
  }

  /**
   * Finds block end
   *
   * @param strIn        - string to search block end in
   * @param mediaQueryMS - start of media query block
   * @return index of block end (within strIn) if found; -1 - otherwise
   */
  private static int findBlockEnd(String strIn, int mediaQueryMS)
  {
    char[] strToSearch = strIn.toCharArray();
    int curLevel = 0;
    boolean foundRoot = false;
    int result = -1;
    int len = strToSearch.length;
    char c;

    for (int i = mediaQueryMS; i < len; i++)
    {
      c = strToSearch[i];
      if (c == '{')
      {
        foundRoot = true;
        curLevel++;
      }
      else if (c == '}')
      {
        curLevel--;
      }
      if (foundRoot && curLevel == 0)
      {
        result = i + 1;
        break;
      }
    }
    return result;
  }

  private static ArrayList<CSSEntry> parseRuleBlocks(String strIn, CSSMedia media)
  {
    ArrayList<CSSEntry> resultList = new ArrayList<CSSEntry>();
    CSSSelector curElement;
    CSSEntry entry;
    CSSRules rules;
    // The selector is everything up to '{' and the body everything up to '}', so bodies cannot
    // contain braces.
    Pattern p = Pattern.compile("([^{]+)[{]([^}]+)[}]", Pattern.CASE_INSENSITIVE);
    Matcher m = p.matcher(strIn);
    while (m.find())
    {
      if (m.groupCount() == 2)
      {
        String selector = removeWhiteSpaces(m.group(1));
        String rulesStr = removeWhiteSpaces(m.group(2));
        if (!TextUtils.isEmpty(selector) && !TextUtils.isEmpty(rulesStr))
        {
          rules = CSSRules.parse(rulesStr);
          String[] selectors = TextUtils.split(selector, ",");
          if (selectors != null && selectors.length > 0 && rules.isAvailable())
          {
            for (String selectorString : selectors)
            {
              if (!TextUtils.isEmpty(selectorString))
              {
                curElement = CSSSelector.fromString(removeWhiteSpaces(selectorString));
                curElement.setMedia(media);
                // All selectors of a comma list share the same CSSRules instance.
                entry = new CSSEntry(curElement, rules);
                resultList.add(entry);
              }
            }
          }
        }
        else
        {
          Logger.logWarning("Error occured while parsing CSS: no selector or rules!");
        }
      }
    }

    return resultList;
  }

  public static String removeComments(String strIn)
  {
    if (!TextUtils.isEmpty(strIn))
    {
      // first remove all the comment blocks:
      strIn = strIn.replaceAll("(?:/\\*(?:[^*]|(?:\\*+[^*/]))*\\*+/)|(?m:(?:^|(?<=[\\s;{}]))//.*)", "");
      // now we can do the trimming:
      strIn = strIn.trim();
    }

    return strIn;
  }

  /**
   * Trims only the ends; inner whitespace stays.
   */
  public static String removeWhiteSpaces(String strIn)
  {
    if (!TextUtils.isEmpty(strIn))
    {
      // now we can do the trimming:
      strIn = strIn.trim();
    }
    return strIn;
  }
}
