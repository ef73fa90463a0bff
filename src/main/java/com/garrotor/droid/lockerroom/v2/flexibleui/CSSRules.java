/*
 * Holds the style values resolved for one UI element and turns CSS declaration text into them.
 * parse scans the text for "name: value" pairs and passes each to addRule, which compares the name
 * exactly against a CSSProperties string. addRule then stores the value converted by ColorHelper,
 * CssParserHelper or a small value type, and drops unknown names. mergeRules lays another rule set
 * over this one and copies only the values that set has. The nested Builder collects an element
 * chain and asks a CSSStyleSheet for that chain's rules, and toString prints the set values back
 * as CSS-like lines.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.TextUtils;

import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSElement.CSSKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The object to handle parsed CSS rules. Contains all possible CSS properties values as well
 */
public class CSSRules {
    
    /**
     * Scaling-mode keywords as they are written in a style sheet value.
     */
    public static final String SCALE_TO_FIT = "scale-to-fill";
    public static final String SCALE_ASPECT_FIT = "scale-aspect-fit";
    public static final String SCALE_ASPECT_FILL = "scale-aspect-fill";
    public static final String SCALE_LEFT = "left";
    public static final String SCALE_RIGHT = "right";
    public static final String SCALE_CENTER = "center";
    
    /**
     * Maps each supported property to the exact name expected in the CSS text; addRule compares
     * against these strings and toString prints them, so a name here must match the style sheet
     * character for character. inheritable defaults to true, and only the two-argument constructor
     * changes it, here always to false.
     */
    enum CSSProperties {
    	FONT_FAMILY("android-font-family"),
        FONT_STYLE("android-font-style"),
        FONT_WEIGHT("android-web-font-weight"),
        FONT_WEB_STYLE("android-web-font-style"),
        FONT_SIZE("font-size"),
        TEXT_DECORATION("text-decoration"),
        COLOR("color"),
        DISPLAY("display"),
        BACKGROUND_COLOR("background-color", false),
        BACKGROUND_IMAGE("background-image", false),
        TINT_COLOR("-vrv-tint-color", false),
        LAYOUT("-vrv-layout"),
        PADDING("padding", false),
        MARGIN("margin", false),
        INTER_CELL_SPACING("inter-cell-spacing", false),
        SCALING_MODE("-vrv-scaling-mode", false),
        FONT("android-font"),
        ORIGIN("-vrv-origin", false),
        OFFSET("-vrv-offset", false),
        SIZE("-vrv-size", false),
        SELECTOR_COLOR("android-selector-color", false),
        TEXT_BACKGROUND("text-background"),
        VRV_BADGE("-vrv-badge"),
        VRV_PLACEHOLDER("-vrv-placeholder", false);

        String value;
        boolean inheritable = true;
        
        CSSProperties(String v){
            this.value = v;
        }

        CSSProperties(String v, boolean inheritable){
            this.value = v;
            this.inheritable = inheritable;
        }

        public String getValue() {
            return value;
        }
    }
    
    /**
     * Each property field stays null, or false for backgroundGradient, until addRule or mergeRules
     * sets it. Null means "not specified", which is what mergeRules, toString and
     * numberOfSetProperties test for.
     */
    private String fontFamily;
    private Float fontSize;
    private FontStyle fontStyle;
    private String webFontStyle;
    private String webFontWeight;
    private TextDecoration textDecoration;
    private String font;
    private Integer backgroundColor;
    private boolean backgroundGradient;
    private String backgroundImage;
    private Integer tintColor;
    private Integer color;
    private LayoutSpecs layout;
    private Padding padding;
    private Padding margin;
    private InterCellSpacing interCellSpacing;
    private ScalingMode scalingMode;
    private LayoutOrigin origin;
    private Point offset;
    private Point vrvBadge;
    private Size size;
    private Integer selectedColor;
    /**
     * Set by any recognised property in addRule; mergeRules never changes it.
     */
    private boolean hasRules;
    private Display display;
    private Integer placeholder;


    /**
     * Dispatches on the property name with exact, case-sensitive comparisons; a name that matches
     * no CSSProperties string is ignored and leaves hasRules unchanged. A later call with the same
     * property overwrites the earlier value, so the last declaration of a property in the parsed
     * text wins.
     */
    public void addRule(String property, String value) {
        if (CSSProperties.FONT_FAMILY.getValue().equals(property)) {
            fontFamily = value;
            hasRules = true;
        } else if (CSSProperties.FONT_SIZE.getValue().equals(property)) {
            // Each converted value is stored exactly as the helper or factory returns it;
            // FontStyle, TextDecoration and Display are built straight from the raw string.
            fontSize = CssParserHelper.getFontSize(value);
            hasRules = true;
        } else if (CSSProperties.FONT_WEIGHT.getValue().equals(property)) {
            webFontWeight = value;
            hasRules = true;
        } else if (CSSProperties.FONT_STYLE.getValue().equals(property)) {
            fontStyle = new FontStyle(value);
            hasRules = true;
        } else if (CSSProperties.FONT_WEB_STYLE.getValue().equals(property)) {
            webFontStyle = value;
            hasRules = true;
        } else if (CSSProperties.TEXT_DECORATION.getValue().equals(property)) {
            textDecoration = new TextDecoration(value);
            hasRules = true;
        } else if (CSSProperties.COLOR.getValue().equals(property)) {
            color = ColorHelper.getColor(value);
            hasRules = true;
        } else if (CSSProperties.BACKGROUND_COLOR.getValue().equals(property)) {
            // The literal "gradient" only raises the flag and keeps any earlier backgroundColor;
            // any other value clears the flag and is parsed as a color.
            if ("gradient".equals(value)) {
                backgroundGradient = true;
            } else {
                backgroundGradient = false;
                backgroundColor = ColorHelper.getColor(value);
            }
            hasRules = true;
        } else if (CSSProperties.BACKGROUND_IMAGE.getValue().equals(property)) {
        	backgroundImage = value;
            hasRules = true;
        } else if (CSSProperties.TINT_COLOR.getValue().equals(property)) {
        	tintColor = ColorHelper.getColor(value);
            hasRules = true;
        } else if (CSSProperties.LAYOUT.getValue().equals(property)) {
            layout =  LayoutSpecs.specWithStringSpecification(value);
            hasRules = true;
        } else if (CSSProperties.PADDING.getValue().equals(property)) {
        	padding = CssParserHelper.getPaddingFromString(value);
            hasRules = true;
        } else if (CSSProperties.MARGIN.getValue().equals(property)) {
        	margin = CssParserHelper.getPaddingFromString(value);
            hasRules = true;
        } else if (CSSProperties.INTER_CELL_SPACING.getValue().equals(property)) {
        	interCellSpacing = CssParserHelper.getSpacingFromString(value);
            hasRules = true;
        } else if (CSSProperties.SCALING_MODE.getValue().equals(property)) {
        	scalingMode = ScalingMode.mode(value);
            hasRules = true;
        } else if (CSSProperties.FONT.getValue().equals(property)) {
            font = value;
            hasRules = true;
        } else if (CSSProperties.ORIGIN.getValue().equals(property)) {
        	origin = CssParserHelper.getOriginFromString(value);
            hasRules = true;
        } else if (CSSProperties.OFFSET.getValue().equals(property)) {
        	offset = CssParserHelper.getOffsetFromString(value);
            hasRules = true;
        } else if (CSSProperties.SIZE.getValue().equals(property)) {
            size = CssParserHelper.getSizeFromString(value);
            hasRules = true;
        } else if (CSSProperties.SELECTOR_COLOR.getValue().equals(property)) {
            selectedColor = ColorHelper.getColor(value);
            hasRules = true;
        } else if (CSSProperties.VRV_BADGE.getValue().equals(property)) {
            vrvBadge = CssParserHelper.getOffsetFromString(value);
            hasRules = true;
        } else if (CSSProperties.DISPLAY.getValue().equals(property)) {
            display = new Display(value);
            hasRules = true;
        } else if (CSSProperties.VRV_PLACEHOLDER.getValue().equals(property)) {
            placeholder = ColorHelper.getColor(value);
            hasRules = true;
        }

    }

    /**
     * Returns an empty rule set, on which isAvailable is false, for null or empty input. Otherwise
     * each declaration found is applied in order through addRule, so "font-size: 12px; color:
     * #fff;" leads to two addRule calls.
     */
    public static CSSRules parse(final String str) {
        CSSRules result = new CSSRules();
        if (TextUtils.isEmpty(str)) {
            Logger.logWarning("VerveCSSRules: parse - input string is empty !!!");
            return result;
        }
        // The name may hold no ':', '{' or '}', and the value runs up to the next ';', '{' or '}'.
        // Both groups are trimmed because their greedy character classes also take in trailing
        // spaces.
        final String regex = "\\s*([^:{}]+)\\s*[:]\\s*([^;{}]+)\\s*[;{}]\\s*";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(str);
        while (m.find()) {
            if (m.groupCount() == 2) {
                String rule = m.group(1).trim();
                String value = m.group(2).trim();
                // A pair whose name or value trims to empty stops parsing, and only the rules
                // gathered before it are returned.
                if (TextUtils.isEmpty(rule) || TextUtils.isEmpty(value)) {
                    Logger.logWarning("VerveCSSRules: parse - Error occurred while parsing CSS: no key or value!");
                    return result;
                } else {
                    result.addRule(rule, value);
                }
            }
        }
        return result;
    }

    /**
     * True once addRule has accepted at least one known property.
     */
    public boolean isAvailable() { return hasRules; }

    public String getFontFamily() {
        return fontFamily;
    }

    public Float getFontSize() {
        return fontSize;
    }

    public String getWebFontWeight() {
        return webFontWeight;
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public String getWebFontStyle() {
        return webFontStyle;
    }

    public TextDecoration getTextDecoration() {
        return textDecoration;
    }

    public Integer getColor() {
        return color;
    }
    
    public Integer getBackgroundColor() {
    	return backgroundColor;
    }
    
    /**
     * True only after a "gradient" background value; this flag is separate from
     * getBackgroundColor, which may still hold an older color.
     */
    public boolean isBackgroundGradient() {
        return backgroundGradient;
    }
    
    public String getBackgroundImage() {
    	return backgroundImage;
    }
    
    public Integer getTintColor() {
    	return tintColor;
    }
    
    public LayoutSpecs getLayout() {
        return layout;
    }
    
    public Padding getPadding() {
    	return padding;
    }
    
    public Padding getMargin() {
    	return margin;
    }
    
    public InterCellSpacing getInterCellSpacing() {
    	return interCellSpacing;
    }
    
    public ScalingMode getScalingMode() {
    	return scalingMode;
    }
    
    public String getFont() {
    	return font;
    }

    public Integer getSelectedColor() {
        return selectedColor;
    }

    public LayoutOrigin getOrigin() {
    	return origin;
    }
    
    public Point getOffset() {
    	return offset;
    }

    /**
     * Parsed with the same offset format as getOffset.
     */
    public Point getVrvBadge() {
    	return vrvBadge;
    }

    public Size getSize() {
    	return size;
    }

    public Integer getPlaceholder() {
        return placeholder;
    }

    public Display getDisplay() { return display; }

    /**
     * Prints only the set properties, each as "name: value;" followed by the platform line
     * separator. Font size uses Locale.US, so the decimal point is always '.'; for example 12.5
     * prints as "12.50px". Colors print as their decimal int value. Text decoration shows
     * "underlined" only when its value equals Paint.UNDERLINE_TEXT_FLAG. The gradient flag appends
     * "background gradient" with no separator, and a display of none is left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (fontFamily != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.FONT_FAMILY.getValue(), fontFamily));
        
        if (fontSize != null)
        	sb.append(String.format(Locale.US, "%s: %.2fpx;%n", CSSProperties.FONT_SIZE.getValue(), fontSize));
                
        if (webFontWeight != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.FONT_WEIGHT.getValue(), webFontWeight));
        
        if (fontStyle != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.FONT_STYLE.getValue(), fontStyle));
        
        if (webFontStyle != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.FONT_WEB_STYLE.getValue(), webFontStyle));
        
        if (font != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.FONT.getValue(), font));
        
        if (textDecoration != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.TEXT_DECORATION.getValue(), textDecoration.getValue() == Paint.UNDERLINE_TEXT_FLAG ? "underlined" : "not underlined"));
        
        if (color != null)
            sb.append(String.format(Locale.US, "%s: %d;%n", CSSProperties.COLOR.getValue(), color));
        
        if (backgroundColor != null)
            sb.append(String.format(Locale.US, "%s: %d;%n", CSSProperties.BACKGROUND_COLOR.getValue(), backgroundColor));
        
        if (backgroundImage != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.BACKGROUND_IMAGE.getValue(), backgroundImage));
        
        if (tintColor != null)
            sb.append(String.format(Locale.US, "%s: %d;%n", CSSProperties.TINT_COLOR.getValue(), tintColor));
        
        if (layout != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.LAYOUT.getValue(), layout.toString()));
        
        if (padding != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.PADDING.getValue(), padding.toString()));
        
        if (margin != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.MARGIN.getValue(), margin.toString()));

        if (interCellSpacing != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.INTER_CELL_SPACING.getValue(), interCellSpacing.toString()));

        if (scalingMode != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.SCALING_MODE.getValue(), scalingMode.getName()));

        if (offset != null)
            sb.append(String.format(Locale.US, "%s: %dpx %dpx;%n", CSSProperties.OFFSET.getValue(), offset.x, offset.y));

        if (vrvBadge != null)
            sb.append(String.format(Locale.US, "%s: %dpx %dpx;%n", CSSProperties.VRV_BADGE.getValue(), vrvBadge.x, vrvBadge.y));

        if (origin != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.ORIGIN.getValue(), origin.toString()));

        if (size != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.SIZE.getValue(), size.toString()));

        if (selectedColor != null)
            sb.append(String.format(Locale.US, "%s: %d;%n", CSSProperties.SELECTOR_COLOR.getValue(), selectedColor));
        
        if (backgroundGradient)
            sb.append("background gradient");

        if (display != null && !display.isDisplayNone()) {
            sb.append(String.format("%s: %s;%n", CSSProperties.DISPLAY.getValue(), display.getStringValue()));
        }

        if (placeholder != null) {
            sb.append(String.format(Locale.US, "%s: %d;%n", CSSProperties.VRV_PLACEHOLDER.getValue(), placeholder));
        }

        return sb.toString();
    }

    /**
     * Adds one for each of 22 nullable fields that is set and one for the gradient flag, so the
     * result runs from 0 to 23; the font field and hasRules are not among those checked. The local
     * counter shadows the size field, which is why that field is read as this.size.
     */
    public int numberOfSetProperties() {
        int size = 0;
        if (fontFamily != null) ++size;
        if (fontSize != null) ++size;
        if (webFontWeight != null) ++size;
        if (fontStyle != null) ++size;
        if (webFontStyle != null) ++size;
        if (textDecoration != null) ++size;
        if (backgroundColor != null) ++size;
        if (backgroundImage != null) ++size;
        if (tintColor != null) ++size;
        if (color != null) ++size;
        if (layout != null) ++size;
        if (padding != null) ++size;
        if (margin != null) ++size;
        if (interCellSpacing != null) ++size;
        if (scalingMode != null) ++size;
        if (origin != null) ++size;
        if (offset != null) ++size;
        if (vrvBadge != null) ++size;
        if (this.size != null) ++size;
        if (selectedColor != null) ++size;
        if (backgroundGradient) ++size;
        if (display != null) ++size;
        if (placeholder != null) ++size;        
        
        return size;
    }
    
    /**
     * Collects, in the order added, the element chain that a style sheet matches selectors
     * against; each add method appends one CSSElement and returns this so calls can be chained.
     */
    public static class Builder {
        /**
         * Chooses the CSSElement factory: CLASS passes the identifier string to createWithClass,
         * PARSE_CLASSES to createWithClassesToParse.
         */
        enum Type {
        	CLASS,
        	PARSE_CLASSES;
        }
        
        private CSSStyleSheet styleSheet;
        private ArrayList<CSSElement> elements = new ArrayList<>();
        /**
         * Passed as the same reference to the style sheet on every build.
         */
        private HashMap<String, String> attributes;
    	
		public Builder(CSSStyleSheet styleSheet, HashMap<String, String> attributes) {
			this.styleSheet = styleSheet;
			this.attributes = attributes;
		}
		
		/**
		 * Each typed helper below fixes the kind and the factory; for example addViewMulti uses
		 * CSSKind.VIEW with PARSE_CLASSES, and addScreen uses CSSKind.SCREEN with CLASS.
		 */
		private Builder addWithType(CSSKind kind, String identifier, Type type) {
			CSSElement element = null;
			switch (type) {
			case CLASS:
				element = CSSElement.createWithClass(kind.getName(), identifier);
				break;
			case PARSE_CLASSES:
				element = CSSElement.createWithClassesToParse(kind.getName(), identifier);
				break;
			}
			
	    	elements.add(element);
	    	return this;
		}
		
		public Builder addMulti(CSSKind kind, String identifiers) {
			return addWithType(kind, identifiers, Type.PARSE_CLASSES);
		}

		public Builder add(CSSKind kind, String identifiers) {
			return addWithType(kind, identifiers, Type.CLASS);
		}

		public Builder addScreen(String identifiers) {
			return addWithType(CSSKind.SCREEN, identifiers, Type.CLASS);
		}

		public Builder addView(String identifiers) {
			return addWithType(CSSKind.VIEW, identifiers, Type.CLASS);
		}

		public Builder addViewMulti(String identifiers) {
			return addWithType(CSSKind.VIEW, identifiers, Type.PARSE_CLASSES);
		}
		
		public Builder addLabel(String identifiers) {
			return addWithType(CSSKind.LABEL, identifiers, Type.CLASS);
		}

		public Builder addImageView(String identifiers) {
			return addWithType(CSSKind.IMAGEVIEW, identifiers, Type.CLASS);
		}

		public Builder addButton(String identifiers) {
			return addWithType(CSSKind.BUTTON, identifiers, Type.CLASS);
		}

    	public Builder addElement(CSSElement element) {
    		elements.add(element);
    		return this;
    	}
    	
    	/**
    	 * Drops the most recently added element so the chain steps back one level; an empty chain
    	 * is left as it is.
    	 */
    	public Builder removeLast() {
    		int size = elements.size();
    		if (size > 0) {
    			elements.remove(size - 1);
    		}
    		return this;
    	}
    	
    	public Builder clear() {
    		elements.clear();
    		return this;
    	}
    	
    	/**
    	 * Uses the style sheet's cache by default.
    	 */
    	public CSSRules build(Context context) {
    		return build(context, true);
    	}
    	
    	/**
    	 * The live element list is passed, so any later add or remove calls change the chain that
    	 * a following build sees.
    	 */
    	public CSSRules build(Context context, boolean useCache) {
    		return styleSheet.rulesForElementChain(context, elements, attributes, useCache);
    	}
    }
    
    /**
     * Lays another rule set over this one: each value set in rules replaces this one's, and unset
     * values leave the current ones. Background, tint, padding, margin, spacing, scaling, origin,
     * offset, badge, size and selector color are copied only when forceRewrite is true. Fonts,
     * color, decoration, layout, display and placeholder are copied either way, and hasRules is
     * not updated here.
     */
    public void mergeRules(CSSRules rules, boolean forceRewrite) {

        // fontFamily and font exclude each other, so taking one clears the other. If rules has
        // both, font is applied later and wins, which leaves fontFamily null.
        if (rules.fontFamily != null) {
            fontFamily = rules.fontFamily;
            font = null;
        }

        if (rules.fontSize != null) {
            fontSize = rules.fontSize;
        }

        if (rules.webFontWeight != null) {
            webFontWeight = rules.webFontWeight;
        }

        if (rules.fontStyle != null) {
            fontStyle = rules.fontStyle;
        }

        if (rules.webFontStyle != null) {
            webFontStyle = rules.webFontStyle;
        }

        if (rules.font != null) {
        	font = rules.font;
        	fontFamily = null;
        }
        
        if (rules.color != null) {
        	color = rules.color;
        }
        
        if (rules.textDecoration != null) {
            textDecoration = rules.textDecoration;
        }
        
        if (forceRewrite && rules.backgroundColor != null) {
        	backgroundColor = rules.backgroundColor;
        }

        // Merging can only raise this flag, never clear it, and a merged gradient leaves any
        // existing backgroundColor in place.
        if (forceRewrite && rules.backgroundGradient) {
            backgroundGradient = rules.backgroundGradient;
        }

        if (forceRewrite && rules.backgroundImage != null) {
        	backgroundImage = rules.backgroundImage;
        }

        if (forceRewrite && rules.tintColor != null) {
            tintColor = rules.tintColor;
        }

        if (rules.layout != null) {
        	layout = rules.layout;
        }        

        if (forceRewrite && rules.padding != null) {
        	padding = rules.padding;
        }

        if (forceRewrite && rules.margin != null) {
        	margin = rules.margin;
        }
        
        if (forceRewrite && rules.interCellSpacing != null) {
        	interCellSpacing = rules.interCellSpacing;
        }
        
        if (forceRewrite && rules.scalingMode != null) {
        	scalingMode = rules.scalingMode;
        }

        if (forceRewrite && rules.origin != null) {
        	origin = rules.origin;
        }
        
        if (forceRewrite && rules.offset != null) {
        	offset = rules.offset;
        }

        if (forceRewrite && rules.vrvBadge != null) {
            vrvBadge = rules.vrvBadge;
        }

        if (forceRewrite && rules.size != null) {
        	size = rules.size;
        }
		
        if (forceRewrite && rules.selectedColor != null) {
            selectedColor = rules.selectedColor;
        }

        if (rules.display != null) {
            display = rules.display;
        }

        if (rules.placeholder != null) {
            placeholder = rules.placeholder;
        }
    }
    
}
