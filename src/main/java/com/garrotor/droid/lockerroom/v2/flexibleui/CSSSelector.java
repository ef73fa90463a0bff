/*
 * Represents one parsed CSS selector as an ordered list of CSSSelectorItem tokens plus an optional
 * media condition, and tests it against a chain of CSSElement objects. fromString splits the
 * selector text into items. matchesElementChain returns a specificity score, where zero means no
 * match. matchesLeafOfElementChain gives a yes/no answer based on the trailing class items and one
 * element item. equals compares items and media together.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.text.TextUtils;

import com.garrotor.droid.lockerroom.v2.flexibleui.CSSMedia.MediaOrientation;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSSelectorItem.SelectorItemType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSSSelector {
	private ArrayList<CSSSelectorItem> items = new ArrayList<CSSSelectorItem>();
	private CSSMedia media;
	
	private CSSSelector() {
		items = new ArrayList<CSSSelectorItem>();
	}
	
	public ArrayList<CSSSelectorItem> getItems() {
		return items;
	}

	public static CSSSelector fromString(String str) {
		CSSSelector selector = new CSSSelector();
    	// Each token is an optional '.' or ':' prefix, then a run of word characters, '-' or '*',
    	// then an optional bracketed part; for example "label.title[x]" gives "label" and
    	// ".title[x]". Spaces and other characters between tokens are skipped.
    	Pattern pattern = Pattern.compile("[.:]?[\\w-*]+(?:\\[[^\\]]+\\])?", Pattern.CASE_INSENSITIVE);
		Matcher m = pattern.matcher(str);
		while (m.find()) {
			String value = CSSUIParser.removeWhiteSpaces(str.substring(m.start(), m.end()));
			selector.items.add(CSSSelectorItem.fromString(value));
		}
		return selector;
	}
	
	/**
	 * Walks the elements from index 0 and consumes selector items in their original order; the
	 * copy is reversed so that the next item sits at its end. A kind match on element i scores
	 * (i+1)*100 plus 10 per attribute pattern, a '*' item scores 1, and an element that matches
	 * nothing is passed over. Two plain class items matched on element 1 add 200 + 5 = 205. Any
	 * leftover items make the result 0.
	 */
	public int matchesElementChain(ArrayList<CSSElement> elements, int screenWidth, int screenHeight, HashMap<String, String> attributes) {
		int matchesCount = 0;
		
		ArrayList<CSSSelectorItem> itemsCopy = new ArrayList<CSSSelectorItem>(items);
		Collections.reverse(itemsCopy);
		int elementsCount = elements.size();
		for (int i = 0; i < elementsCount && itemsCopy.size() > 0; i++) {
			CSSElement element = elements.get(i);
			String kind = element.getKind();
			Set<String> classes = element.getClasses();

			CSSSelectorItem item = lastItem(itemsCopy);
			if (item.matchesIdentifier(kind, attributes)) {
				itemsCopy.remove(item);
				matchesCount += (i + 1) * 100 + (item.getAttributePatterns() != null ? item.getAttributePatterns().size() : 0)*10;
			} else if (item.matchesIdentifier("*", attributes)) {
				itemsCopy.remove(item);
				matchesCount++;
			}
			
			if (itemsCopy.size() == 0) break;

			// Consume consecutive selector items matching any of the element's classes
			int count = 0;
			int classPatterns = 0;
			boolean foundClass;
			// Runs at least once; when classes is null it exits after one pass having matched
			// nothing.
			do {
				CSSSelectorItem classItem = lastItem(itemsCopy);
				foundClass = false;
				if (classes != null) {
					for (String className : classes) {
						if (classItem.matchesIdentifier(className, attributes)) {
							count++;
							classPatterns += classItem.getAttributePatterns() != null ? classItem.getAttributePatterns().size() : 0;
							itemsCopy.remove(classItem);
							foundClass = true;
							break;
						}
					}
				}
			} while (foundClass && itemsCopy.size() > 0);
			if (count > 0) {
				matchesCount += (i + 1) * 100 + (count - 1)*5 + classPatterns*10;
			}
		}
		
		if (itemsCopy.size() > 0) matchesCount = 0;
		else if (media != null) {
	        if (media.getOrientation() == MediaOrientation.LANDSCAPE) {
	        	if (screenWidth < screenHeight) {
	        		return 0;
	        	} else {
	        		++matchesCount;
	        	}
	        } else if (media.getOrientation() == MediaOrientation.PORTRAIT) {
	        	if (screenWidth > screenHeight) {
	        		return 0;
	        	} else {
	        		++matchesCount;
	        	}
	        }

	        if (media.getMinHeight() <= screenHeight) {
	        	++matchesCount;
	        } else {
	        	return 0;
	        }

	        if (media.getMinWidth() <= screenWidth) {
	        	++matchesCount;
	        } else { 
	        	return 0;
	        }

	        if (media.getMaxWidth() >= screenWidth) {
	        	++matchesCount;
	        } else {
	        	return 0;
	        }

	        if (media.getMaxHeight() >= screenHeight) {
	        	++matchesCount;
	        } else {
	        	return 0;
	        }
		}
		return matchesCount;
	}
	
	/**
	 * Returns the last element, or null for a null or empty list; lastItem does the same for
	 * items.
	 */
	private CSSElement lastElement(ArrayList<CSSElement> elements) {
		if (elements != null && elements.size() != 0) {
			if (elements.size() == 1) return elements.get(0);
			return elements.get(elements.size() - 1);
		}
		
		return null;
	}
	
	private CSSSelectorItem lastItem(ArrayList<CSSSelectorItem> items) {
		if (items != null && items.size() != 0) {
			if (items.size() == 1) return items.get(0);
			return items.get(items.size() - 1);
		}
		
		return null;
	}
	
	/**
	 * Gathers the trailing class and '*' items from the end of the selector and stops at the first
	 * other item, which becomes elementItem. Elements are then visited from last to first, and
	 * each consumes the gathered items, in that reversed order, while its classes contain them.
	 * Only a class match on the last element counts toward the result, and the walk stops if the
	 * last element has classes but matched none. Any unconsumed class item means false.
	 */
	public boolean matchesLeafOfElementChain(ArrayList<CSSElement> elements, HashMap<String, String> attributes) {
		boolean matchesTotal = false;
		if (items.size() == 0 || elements.size() == 0) return matchesTotal;
		
		ArrayList<CSSSelectorItem> classItems = new ArrayList<>();
		boolean foundAny = false;
		CSSSelectorItem elementItem = null;
		
		ListIterator<CSSSelectorItem> itemIterator = items.listIterator(items.size());
		while (itemIterator.hasPrevious()) {
			CSSSelectorItem item = itemIterator.previous();
			
			if (item.getType() == SelectorItemType.CLASS) {
				classItems.add(item);
				foundAny = true;
			} else if (item.getIdentifier().equals("*")) {
				classItems.add(item);
				foundAny = true;
			} else {
				elementItem = item;
				break;
			}
		}

		CSSElement lastElement = lastElement(elements);
		ListIterator<CSSElement> elementIterator = elements.listIterator(elements.size());
		while (elementIterator.hasPrevious()) {
			CSSElement e = elementIterator.previous();
			
			Set<String> classes = e.getClasses();
			
			boolean matchesClass = false;
			int classItemsCount = classItems.size();
			String identifier = (classItemsCount > 0) ? classItems.get(0).getIdentifier() : null;
			while (classItemsCount > 0 && (classes.contains(identifier) || "*".equals(identifier))) {
				matchesClass = true;
				classItems.remove(0);
				classItemsCount--;
				if (classItemsCount > 0) {
					identifier = classItems.get(0).getIdentifier();
				}
			}
			
			if (e == lastElement) {
				matchesTotal |= matchesClass;
			}
			if (e == lastElement && classes.size() > 0 && !matchesClass) {
				break;
			}	
		}
		
		if (classItems.size() > 0) {
			return false;
		}
		
		// If something matched so far, a class item was gathered, or the identifier is non-empty,
		// the result becomes whether elementItem matches the kind of any element in the chain.
		// Otherwise elementItem is tested against the last element's kind alone.
		if (elementItem != null) {
		    if(matchesTotal || foundAny || !TextUtils.isEmpty(elementItem.getIdentifier())){
		        matchesTotal = false;
                for (CSSElement e : elements) {
                    if (elementItem.matchesIdentifier(e.getKind(), attributes)) {
                        matchesTotal = true;
                        break;
                    }
                }
            }else{
                return elementItem.matchesIdentifier(lastElement(elements).getKind(), attributes);
            }
		}
	
		return matchesTotal;
	}

	public void setMedia(CSSMedia media) {
		this.media = media;
	}

	/**
	 * Equal when both item lists are equal and both media are null or equal to each other.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (this == o) {
			return true;
		}
		if (o instanceof CSSSelector) {
			CSSSelector rhs = (CSSSelector) o;
			boolean result = ((items != null && rhs.items != null && items.equals(rhs.items)));
			if (result) {
				if (media != null && rhs.media != null) {
					return media.equals(rhs.media);
				} else if (media == null && rhs.media == null) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		return false;
	}
	
}
