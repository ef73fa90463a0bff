/*
 * Parses one simple selector such as .cell[name="top.*"] into a class-or-kind identifier plus
 * optional attribute regexes, and tests an element identifier with its extra parameters against
 * it. fromString builds every instance, and the attribute map it fills stays null when no
 * recognised pattern was stored. matchesIdentifier treats that null as no attribute constraints,
 * and equals needs both sides null or both maps equal. Matching needs an exact identifier and, for
 * each stored key, a case-insensitive regex hit on the value under the same key in the extra
 * parameters.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSSSelectorItem
{
  /**
   * CLASS marks a selector written with a leading dot, KIND one written without it.
   */
  enum SelectorItemType
  {
    CLASS,
    KIND
  }

  /**
   * Keys are contentType, name, layoutTemplate, menuSelectedCategory or loggedInStatus, and values
   * are regular expressions; the field stays null rather than empty when nothing was parsed.
   */
  private HashMap<String, String> attributePatterns;
  private SelectorItemType type;
  private String identifier;

  /**
   * Instances come only from fromString.
   */
  private CSSSelectorItem()
  {
  }

  public static CSSSelectorItem fromString(String strIn)
  {
    String tempStr;
    CSSSelectorItem csssItem;

    csssItem = new CSSSelectorItem();
    int startIndex;
    // trying to find patterns:
    startIndex = strIn.indexOf('[');
    // A bracket at index 0 is not treated as a pattern start, so the whole string then becomes the
    // identifier.
    if (startIndex > 0)
    {
      // we got one or more patterns here:
      tempStr = strIn.substring(0, startIndex);

      //  loooking for closing tag:
      int endIndex;
      // Only the first ']' closes the group, so all patterns must share one bracket pair; without
      // a ']' the prefix is kept as the identifier and no patterns are stored.
      endIndex = strIn.indexOf(']');
      if (endIndex > 0)
      {
        String patternsStr = strIn.substring(startIndex + 1, endIndex);
        String tempValue;
        String tempType;
        // so we got patterns here, let's trim them and split by comma:
        for (String pattern : TextUtils.split(patternsStr, ","))
        {
          // now look for fields:
          pattern = pattern.trim();
          // The key test is a case-insensitive prefix check, so NAME="x" maps to name, while the
          // quoted value is taken from the untouched pattern and keeps its case.
          tempValue = pattern.toLowerCase();
          tempType = null;

          if (tempValue.startsWith("contentType".toLowerCase()))
          { // contentType
            tempValue = extractQuotedValue(pattern);
            tempType = "contentType";
          }
          else if (tempValue.startsWith("name".toLowerCase()))
          { // name
            tempValue = extractQuotedValue(pattern);
            tempType = "name";
          }
          else if (tempValue.startsWith("layoutTemplate".toLowerCase()))
          { // layoutTemplate
            tempValue = extractQuotedValue(pattern);
            tempType = "layoutTemplate";
          }
          else if (tempValue.startsWith("menuSelectedCategory".toLowerCase()))
          { // menuSelectedCategory
            tempValue = extractQuotedValue(pattern);
            tempType = "menuSelectedCategory";
          }
          else if (tempValue.startsWith("loggedInStatus".toLowerCase()))
          { // loggedInStatus
            tempValue = extractQuotedValue(pattern);
            tempType = "loggedInStatus";
          }
          else {
            tempValue = null;
          }

          // Unknown keys are dropped here, and so are known keys whose quoted value is missing or
          // empty.
          if (!TextUtils.isEmpty(tempValue))
          {
            if (csssItem.attributePatterns == null)
            {
              csssItem.attributePatterns = new HashMap<String, String>();
            }
            // A repeated key overwrites the earlier value.
            csssItem.attributePatterns.put(tempType, tempValue);
          }
        }
      }
    }
    else
    {
      tempStr = strIn;
    }
    // Example: ".cell" gives CLASS with identifier "cell", and "header" gives KIND with identifier
    // "header".
    if (tempStr.startsWith("."))
    {
      tempStr = tempStr.substring(1);
      csssItem.type = SelectorItemType.CLASS;
    }
    else
    {
      csssItem.type = SelectorItemType.KIND;
    }

    csssItem.identifier = tempStr;
    return csssItem;
  }

  /**
   * Returns the text between the first and the last double quote, e.g. name = "top" gives top;
   * returns null when there are fewer than two quotes or the first quote sits at index 0.
   */
  private static String extractQuotedValue(String strIn)
  {
    String result = null;
    int startIndex;
    int endIndex;
    startIndex = strIn.indexOf('"');
    endIndex = strIn.lastIndexOf('"');
    if (startIndex != endIndex && startIndex > 0 && endIndex > 0)
    {
      result = strIn.substring(startIndex + 1, endIndex);
    }
    return result;
  }

  /**
   * True when identifier equals stringIdentifier exactly and every stored pattern is found
   * somewhere in the extraParams value under the same key, ignoring case; e.g. pattern "top"
   * matches "TopBar". When patterns exist, a null extraParams, or a missing or empty value for any
   * key, gives false.
   */
  public boolean matchesIdentifier(String stringIdentifier, HashMap<String, String> extraParams)
  {
    boolean result;

    result = false;
    if (identifier.equals(stringIdentifier))
    {
      if (attributePatterns == null)
      {
        result = true;
      }
      else
      {

        if (extraParams != null)
        {
          Pattern p;
          String tempStr;
          result = true;
          // now let's check if extraParams matches patterns:
          for (String selectedPatternType : attributePatterns.keySet())
          {
            // Each pattern is compiled again on every call; an invalid regex makes Pattern.compile
            // throw PatternSyntaxException here.
            p = Pattern.compile(attributePatterns.get(selectedPatternType), Pattern.CASE_INSENSITIVE);
            tempStr = extraParams.get(selectedPatternType);
            if (!TextUtils.isEmpty(tempStr))
            {
              Matcher m = p.matcher(tempStr);
              if (!m.find())
              {
                result = false;
                break;
              }
            }
            else
            {
              // we couldn't match with selected pattern type, so exit:
              result = false;
              break;
            }
          }
        }

      }
    }

    return result;
  }

  @Override
  public String toString()
  {
    // Entries follow HashMap order and go straight after the identifier as key=value, each
    // followed by a comma.
    StringBuilder sb = new StringBuilder((type == SelectorItemType.CLASS) ? "." : "");
    sb.append(identifier);
    if (attributePatterns != null)
    {
      for (Map.Entry<String, String> entry : attributePatterns.entrySet())
      {
        sb.append(entry.getKey());
        sb.append("=");
        sb.append(entry.getValue());
        sb.append(",");
      }
    }
    return sb.toString();
  }

  public SelectorItemType getType()
  {
    return type;
  }

  public HashMap<String, String> getAttributePatterns()
  {
    return attributePatterns;
  }

  public String getIdentifier()
  {
    return identifier;
  }

  /**
   * Equal when type and identifier match and the attribute maps are either both null or equal as
   * maps.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o != null)
    {
      if (this == o)
      {
        return true;
      }
      else if (o instanceof CSSSelectorItem)
      {
        CSSSelectorItem that = (CSSSelectorItem) o;
        if (this.getType() == that.getType())
        {
          if (this.identifier.equals(that.identifier))
          {
            if (this.attributePatterns == null && that.attributePatterns == null)
            {
              return true;
            }
            else if (this.attributePatterns != null && that.attributePatterns != null)
            {
              if (this.attributePatterns.equals(that.attributePatterns))
              {
                return true;
              }
            }
          }
        }
      }
    }

    return false;
  }
}
