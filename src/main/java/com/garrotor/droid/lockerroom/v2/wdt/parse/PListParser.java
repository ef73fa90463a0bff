/*
 * Reads an XML property list from a stream into a tree of HashMaps held in mPlistHashMap, then
 * answers typed lookups by dotted paths such as "location.city". The parse method walks
 * pull-parser events while keeping the last key read, a stack of enclosing maps and one current
 * array. Each dict becomes a map, each array becomes an ArrayList of maps, and integer, real and
 * string elements become Integer, Double and String values. The constructor parses at once, so
 * every getter reads the tree built by that parse. The getters split a name on dots and descend
 * through nested maps, and the array getters then index into a list of maps and read one key.
 */
package com.garrotor.droid.lockerroom.v2.wdt.parse;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PListParser
{
    private final static String TAG = "PListParser";
    
    /**
     * Only the closing tag of this element matters: it stops the parse loop.
     */
    private final static String PLIST_TAG = "plist";
    /**
     * Element names are compared with equalsIgnoreCase, so upper-case and lower-case tags are
     * treated alike.
     */
    private final static String DICT_TAG = "dict";
    private final static String ARRAY_TAG = "array";
    private final static String KEY_TAG = "key";
    private final static String INTEGER_TAG = "integer";
    
    private final static String REAL_TAG = "real";
    private final static String STRING_TAG = "string";
    
    /**
     * This is the content of our property list file
     */

    protected HashMap<String, Object> mPlistHashMap = new HashMap<String, Object>();
    
    /**
     * Constructor, parses the given property list stream.
     * 
     * @param is
     */
    
    public PListParser(InputStream is)
    {
        // IO and XML errors are caught and printed inside parse, so they don't reach the caller,
        // and the map keeps whatever was read before the error; a non-numeric integer or real
        // value still throws NumberFormatException out of here.
        parse(is);
    }
    
    public String getString(String name)
    {
        // Returns null when the path is absent and throws ClassCastException when it holds an
        // Integer, Double, map or list.
        return (String) getObject(name);
    }
    
    public String getString(String name, String defaultVaule)
    {
        // The default applies only when the lookup gives null; a value that is present is returned
        // unchanged.
        String value = getString(name);
        if (value != null)
        {
            return value;
        }            
        
        return defaultVaule;        
    }
    
    public Integer getInteger(String name)
    {
        Object obj = getObject(name);
        if(obj == null)
        {
            return null;
        }
        else
        {
            return (Integer) obj;
        }
        
    }
    
    public Integer getInteger(String name, Integer defaultVaule)
    {
        Integer value = getInteger(name);
        if (value != null)
        {
            return value;
        }            
        
        return defaultVaule;        
    }
    
    public Double getDouble(String name)
    {
        Object obj = getObject(name);
        if (obj == null)
        {
            return null;
        }            
        else 
        {
            // A value written as an integer element is stored as Integer, so reading it here
            // throws ClassCastException rather than converting it.
            return (Double) obj;
        }            
    }
    
    public Double getDouble(String name, Double defaultVaule)
    {
        Double value = getDouble(name);
        if (value != null)
        {
            return value;
        }            
        
        return defaultVaule;        
    }
    
    public String getArrayString(String name, int index, String key)
    {
        return (String) getArrayObject(name, index, key);
    }
    
    public Integer getArrayInteger(String name, int index, String key)
    {
        return (Integer) getArrayObject(name, index, key);
    }
    
    public Integer getArrayInteger(String name, int index, String key, Integer defaultValue)
    {
        Integer value = getArrayInteger(name, index, key);
        if (value != null)
        {
            return value;
        }            
        
        return defaultValue;        
    }
    
    public void parse(InputStream is)
    {
        XmlPullParser parser = Xml.newPullParser();
        
        try
        {
            // A null encoding lets the pull parser detect the encoding from the document itself.
            parser.setInput(is, null);
         
            int eventType = parser.getEventType();
            
            // Stays null until the first dict opens; the null checks below make value elements
            // seen before then be skipped.
            HashMap<String, Object> currentMap = null;
            
            // Holds the enclosing map of each open dict, so a closing dict can return to its
            // parent.
            Stack<HashMap<String,Object>> mapHierarchyStack = new Stack<HashMap<String,Object>>();
            
            boolean done = false;
            String currentKey = null;
            
            // Only one array is tracked at a time; arrayParentMap is the map that holds the list,
            // and it tells a dict inside the array apart from a dict used as a keyed value.
            boolean inArray = false;
            ArrayList<HashMap<String,Object>> arrayList = null;
            HashMap<String, Object> arrayParentMap = null;
            
            // Ends at the end of the document or at the closing plist tag, whichever comes first.
            while (eventType != XmlPullParser.END_DOCUMENT && !done)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_DOCUMENT :
                            
                        break;
                    case XmlPullParser.START_TAG :
                            
                        String name = parser.getName();
                            
                        if (name.equalsIgnoreCase(DICT_TAG))
                        {                                
                            // If we haven't parsed a key yet, then what we're looking at is the key value pairs for the document.
                            if (currentKey == null)
                            {                                    
                                // Clearing here means a second call to parse starts from an empty
                                // root instead of merging with earlier entries.
                                mPlistHashMap.clear();
                                currentMap = mPlistHashMap;
                            }
                            // If we're in an array, then we're looking at a dictionary of key value pairs in the array, so we need to add it to the array.
                            else if (inArray && currentMap == arrayParentMap)
                            {
                                // Array elements carry no key, so each dict in the array becomes a
                                // new map appended in document order; index 0 is the first dict.
                                HashMap<String, Object> arrayDictMap = new HashMap<String, Object>();
                                    
                                arrayList.add(arrayDictMap);
                                    
                                // Pushing the array's owner makes the closing dict restore it, so
                                // the test above matches again for the next element.
                                mapHierarchyStack.push(currentMap);
                                    
                                currentMap = arrayDictMap;
                            } 
                            // We are in a key/value pair dictionary, so we treat it as such.  
                            else
                             {
                                // A dict after a key becomes that key's value; for example, a
                                // "location" key followed by a dict stores a nested map under
                                // "location".
                                HashMap<String, Object> subMap = new HashMap<String, Object>();
                                    
                                if (currentMap != null)
                                {
                                    currentMap.put(currentKey, subMap);
                                }
                                    
                                // A null currentMap is pushed too, and the matching pop restores
                                // it.
                                mapHierarchyStack.push(currentMap);
                                    
                                currentMap = subMap;
                           }                                
                        } 
                        else if (name.equalsIgnoreCase(KEY_TAG))
                        {                                
                           // nextText returns the element's text and leaves the parser on its
                           // closing tag; the key stays set until the next key element.
                           currentKey = parser.nextText();
                        } 
                        else if (name.equalsIgnoreCase(INTEGER_TAG) && (currentMap != null))
                        {
                            // The text is parsed as is, so "72" becomes Integer 72.
                            currentMap.put(currentKey, Integer.valueOf(parser.nextText()));
                        } 
                        else if (name.equalsIgnoreCase(REAL_TAG) && (currentMap != null))
                        {
                            // For example, "29.92" becomes Double 29.92.
                            currentMap.put(currentKey, Double.valueOf(parser.nextText()));
                        } 
                        else if (name.equalsIgnoreCase(STRING_TAG) && (currentMap != null))
                        {
                            currentMap.put(currentKey, parser.nextText());
                        }
                        else if (name.equalsIgnoreCase(ARRAY_TAG) && (currentMap != null))
                        {
                            // The new list is stored under the current key right away, so later
                            // dicts are appended to the list already in the map.
                            arrayList = new ArrayList<HashMap<String, Object>>();
                            currentMap.put(currentKey, arrayList);
                            arrayParentMap = currentMap;
                            inArray = true;
                        }
                            
                        break;                            
                    case XmlPullParser.END_TAG :
                            
                        String tagName = parser.getName();                            
                            
                        if (tagName.equalsIgnoreCase(DICT_TAG))
                        {                                
                            // An empty stack means the root dict is closing, and currentMap then
                            // stays on the root map.
                            if (!mapHierarchyStack.empty() && currentMap != null)
                            {
                                currentMap = mapHierarchyStack.pop();
                            }                                
                        }   
                        else if (tagName.equalsIgnoreCase(ARRAY_TAG)) 
                        {                                
                            // After this, a dict under the same map is treated as a keyed sub-map
                            // again.
                            inArray = false;
                        }
                        else if (tagName.equalsIgnoreCase(PLIST_TAG)) 
                        {                                
                            done = true;
                        }                            
                            
                        break;                            
                    default :
                            
                       break;                            
                }
                    
                // After a nextText call the parser already sits on the closing tag, so this step
                // moves past it without that tag reaching the switch.
                eventType = parser.next();                    
            }
        } catch (IOException | XmlPullParserException e)
        {
            // The tree is left partly filled, holding every entry read before the failure.
            e.printStackTrace();
        }
    }
    
    public int getArraySize(String name)
    {
        // A dotted name walks nested maps; for "a.b", with a map under "a" and a list under "b"
        // inside it, obj ends as that list.
        String[] names = name.split("\\.");

        Object obj = null;            
        
        if (names.length > 1)
        {                
            HashMap<String, Object> tempMap = mPlistHashMap;
            
            for (String n : names)
            {                    
                Object val = tempMap.get(n);
                    
                // If we get a hashmap value, then we need keep looking down the chain.
                if (val instanceof HashMap<?,?>)
                {                        
                    tempMap = (HashMap<String, Object>) val;
                }                    
                // Otherwise remember the value found at this level.
                else
                {
                    // The walk continues after a non-map value, so obj ends as the last non-map
                    // lookup result, which for a well-formed path is the final segment's value.
                    obj = val;
                }
            }
        }
        
        // If we didn't find it, then check and see if the general map has it.
        if (obj == null)
        {
            // Covers single-segment names such as "products" and any top-level key that itself
            // contains dots.
            obj = mPlistHashMap.get(name);
        }       
        
        if (obj instanceof ArrayList<?>)
        {
            return ((ArrayList<?>) obj).size();
        } else {
            // Callers loop while i is below this size, so -1 for an absent or non-list value gives
            // zero iterations.
            return -1;
        }
    }
    
    public Object getArrayObject(String name, int index, String key)
    {
        String[] names = name.split("\\.");

        Object obj = null;            
        
        if (names.length > 1)
        {                
            HashMap<String, Object> tempMap = mPlistHashMap;
            
            for (String n : names)
            {                    
                Object val = tempMap.get(n);
                    
                // If we get a hashmap value, then we need keep looking down the chain.
                if (val instanceof HashMap<?,?>)
                {                        
                    tempMap = (HashMap<String, Object>) val;
                }                    
                // Otherwise remember the value found at this level.
                else
                {
                    obj = val;
                }
            }
        }
        
        // If we didn't find it, then check and see if the general map has it.
        if (obj == null)
        {
            obj = mPlistHashMap.get(name);
        }       
        
        if (obj instanceof ArrayList<?>)
        {
            // An index outside the list throws IndexOutOfBoundsException; there is no bounds
            // check.
            Object entry = ((ArrayList<?>) obj).get(index);
            
            if (entry instanceof HashMap<?,?>) 
            {
                // Gives null when the key is absent from that element's map.
                return ((HashMap<String, Object>) entry).get(key);
            }
            else
            {
                return null;
            }                
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Unlike the array lookups, this stops at the first non-map value on the path: for
     * "current.temp_F" it descends into "current" and returns temp_F, and a missing segment
     * returns null at once.
     */
    public Object getObject(String name) 
    {
        String[] names = name.split("\\.");
        
        // If they are asking for a hierarchical name, then we have to search down the tree.
        if (names.length > 1)
        {
            HashMap<String, Object> tempMap = mPlistHashMap;
            
            for (String n : names)
            {
                Object obj = tempMap.get(n);
                
                // If we get a hashmap value, then we need keep looking down the chain.
                if (obj instanceof HashMap<?,?>)
                {                        
                    tempMap = (HashMap<String, Object>) obj;
                }
                else
                {
                    return obj;
                }
            }
        }
        // Reached for single-segment names, or when every segment resolved to a map, in which case
        // the whole dotted name is looked up as one top-level key.
        return mPlistHashMap.get(name);
    }    
}
