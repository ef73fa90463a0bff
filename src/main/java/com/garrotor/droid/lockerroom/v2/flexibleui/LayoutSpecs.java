/*
 * Parses a comma-separated layout spec string into two ordered lists of row specs: header rows,
 * and repeat rows marked "repeat". Each row is matched against one regular expression. Its column
 * count, pixel height or aspect ratio, and cell type are copied into a LayoutRowSpecs, and the
 * trailing keyword decides which list the row joins. Instances come only from the static
 * factories; toString rebuilds a spec string, and equality compares those strings.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.text.TextUtils;

import com.garrotor.droid.lockerroom.common.Logger;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LayoutSpecs
{
    /**
     * Parses to one repeat row with 1 column, a 110px cell height, no aspect ratio and cell type
     * "thumbnail-on-right".
     */
    private static final String DEFAULT_SPEC_STRING = "1 110px thumbnail-on-right repeat";

    /**
     * Rows with no keyword or with "always", in spec order.
     */
    private ArrayList<LayoutHeaderRowSpecs> headerRowSpecs = new ArrayList<>();
    
    /**
     * Rows ending in "repeat", in spec order.
     */
    private ArrayList<LayoutRowSpecs> repeatRowSpecs = new ArrayList<>();

    private LayoutSpecs() {
    }

    /**
     * An empty string splits into no rows and yields empty lists. Example: "2 16:9
     * title-over-photo, 1 110px thumbnail-on-right repeat" gives one header row with 2 columns and
     * a 16 by 9 ratio, and one repeat row with 1 column and height 110.
     */
    public static LayoutSpecs specWithStringSpecification(String specs) {
        LayoutSpecs result = new LayoutSpecs();

        // Loop over the comma separated list of specs
        String rows[] = TextUtils.split(specs, ",");
        // Parse the individual rows
        Pattern rrrtPattern = Pattern.compile("(\\d)(?:\\s+(\\d+[:/]\\d+)|\\s+(\\d+(?:[.]\\d+)?)px)?\\s*([-a-zA-Z_]+)?(?:\\s+(repeat|always))?", Pattern.CASE_INSENSITIVE);
        Matcher matcher;
        for (String row : rows) {
            // The pattern reads, case-insensitively, five groups: (1) a one-digit column count;
            // (2) an optional W:H or W/H ratio, or else (3) a pixel height with optional decimals;
            // (4) a cell type of letters, dashes and underscores; (5) an optional repeat or always
            // keyword.
            matcher = rrrtPattern.matcher(row);
            // find searches anywhere in the row, so the space left after each comma does not stop
            // a match.
            if (matcher.find()) {
                // Prepare the row specs object
                if (matcher.groupCount() == 5) {
                    String numberOfCellsString = matcher.group(1);
                    String aspectRatioString = matcher.group(2);
                    String cellHeightString = matcher.group(3);
                    String cellType = matcher.group(4);
                    String repeatString = matcher.group(5);
                    LayoutRowSpecs rowSpecs = new LayoutRowSpecs();
                    int defaultValue;
                    int intValue;
                    defaultValue = 0;
                    intValue = defaultValue;
                    // A height of "110" parses to 110. A decimal height such as "110.5" matches
                    // the pattern but fails parseInt, so it is logged and left at 0, as is a row
                    // with no pixel height.
                    if (!TextUtils.isEmpty(cellHeightString)) {
                        try {
                            intValue = Integer.parseInt(cellHeightString);
                        } catch (NumberFormatException e) {
                            intValue = defaultValue;
                            Logger.logWarning("LayoutSpecs - cellHeightString: " + cellHeightString + ", " + e.getMessage());
                        }
                    }
                    rowSpecs.cellHeight = intValue;
                    rowSpecs.aspectRatio = aspectRatioString;
                    // The pattern requires digits on both sides of the separator, so "16:9" and
                    // "16/9" each split into the two parts 16 and 9.
                    if (!TextUtils.isEmpty(aspectRatioString)) {
                        String aspectRatioParts[] = null;
                        if (aspectRatioString.contains("/")) {
                            aspectRatioParts = TextUtils.split(aspectRatioString, "/");
                        } else if (aspectRatioString.contains(":")) {
                            aspectRatioParts = TextUtils.split(aspectRatioString, ":");
                        }
                        if (aspectRatioParts != null && aspectRatioParts.length > 0) {
                            rowSpecs.ratioWidth = Integer.parseInt(aspectRatioParts[0]);
                            rowSpecs.ratioHeight = Integer.parseInt(aspectRatioParts[1]);
                        }
                    }
                    // Group 1 holds a single digit, so the column count ranges from 0 to 9.
                    defaultValue = 1;
                    intValue = defaultValue;
                    if (!TextUtils.isEmpty(numberOfCellsString)) {
                        try {
                            intValue = Integer.parseInt(numberOfCellsString);
                        } catch (NumberFormatException e) {
                            intValue = defaultValue;
                            Logger.logWarning("LayoutSpecs - numberOfCellsString: " + numberOfCellsString + ", " + e.getMessage());
                        }
                    }
                    rowSpecs.numberOfColumns = intValue;
                    rowSpecs.cellType = cellType;

                    // Only "repeat" sends a row to the repeat list. No keyword and "always" both
                    // make it a header row, and "always" also sets alwaysDrawHeader.
                    if ("repeat".equalsIgnoreCase(repeatString)) {
                        result.repeatRowSpecs.add(rowSpecs);
                    } else {
                        LayoutHeaderRowSpecs layoutHeaderRowSpecs = new LayoutHeaderRowSpecs(rowSpecs);
                        if("always".equalsIgnoreCase(repeatString)){
                            layoutHeaderRowSpecs.alwaysDrawHeader =  true;
                        }

                        result.headerRowSpecs.add(layoutHeaderRowSpecs);
                    }
                } else {
                    Logger.logWarning("Layout spec string has invalid row part.");
                    result = defaultSpecs();
                }
            } else {
                // A row the pattern cannot read replaces the result built so far with the default
                // spec.
                Logger.logWarning("Layout spec string has invalid row part.");
                result = defaultSpecs();
            }
        }
        return result;
    }
    
    /**
     * The default spec goes through the same parser as any other string.
     */
    public static LayoutSpecs defaultSpecs() {
        return specWithStringSpecification(DEFAULT_SPEC_STRING);
    }

    /**
     * Header rows print without a keyword and repeat rows with " repeat", joined by ", ".
     * alwaysDrawHeader and the ratio fields are not printed, so they play no part in equality.
     */
    @Override
    public String toString() {
        ArrayList<String> rows = new ArrayList<String>();
        if(headerRowSpecs != null) {
            for (LayoutRowSpecs rowSpecs : headerRowSpecs) {
                rows.add(rowSpecs.toString());
            }
        }
        if(repeatRowSpecs != null) {
            for (LayoutRowSpecs repeatRowSpec : repeatRowSpecs) {
                rows.add(repeatRowSpec.toString() + " repeat");
            }
        }

        StringBuilder builder = new StringBuilder();
        int length = rows.size();

        for (int index = 0; index < length; ++index) {
            builder.append(rows.get(index));

            if (index < length - 1) {
                builder.append(", ");
            }
        }

        return builder.toString();
    }

    /**
     * Adds up the columns of the header rows, e.g. header rows of 2 and 1 columns give 3.
     */
    public int getNumberOfItemsInHeader(){
        int i = 0;
        for(LayoutRowSpecs row : headerRowSpecs){
            i += row.numberOfColumns;
        }
        return i;
    }

    /**
     * Compares printed forms, so ratios are compared as written: "16/9" and "16:9" make two specs
     * unequal.
     */
    public boolean isEqualToSpec(LayoutSpecs spec){
        return (this.toString().equals(spec.toString()));
    }

    /**
     * Uses isEqualToSpec for any other LayoutSpecs, while null or another type gives false.
     */
    @Override
    public boolean equals(Object other) {
        boolean equal = false;
        if (other != null) {
            if (this == other) {
                equal = true;
            } else if (other instanceof LayoutSpecs) {
                equal = isEqualToSpec((LayoutSpecs) other);
            }
        }
        return equal;
    }


    /**
     * Returns the live list, so any change by the caller alters this spec.
     */
    public ArrayList<LayoutHeaderRowSpecs> getHeaderPattern() {
        return headerRowSpecs;
    }
    public ArrayList<LayoutRowSpecs> getRepeatPattern() {
        return repeatRowSpecs;
    }
}
