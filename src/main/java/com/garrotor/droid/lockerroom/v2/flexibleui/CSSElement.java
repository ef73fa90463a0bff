package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CSSElement {

    private Set<String> classes;
    private String kind;

    /**
     * Enum for the different kinds which we parse in the CSS for now
     */
    public enum CSSKind {
        VIEW,
        BUTTON,
        SCREEN,
        LABEL,
        IMAGEVIEW,
        A;

        /**
         * The constant lower-cased with the root locale, so IMAGEVIEW gives "imageview" and A
         * gives "a".
         */
        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private CSSElement() {
    }

    /**
     * Generates a CSSElement of the given kind with a single class
     */
    public static CSSElement createWithClass(String kind, String cssClass) {
        CSSElement cssElement = new CSSElement();
        cssElement.classes = new HashSet<>();
        cssElement.classes.add(cssClass);
        cssElement.kind = kind;
        return cssElement;
    }


    /**
     * Generates a CSSElement with the classes to parse and the kind
     *
     * @param classesToParse the classes to parse. Could be one class "class" or "class1 class2"
     */
    public static CSSElement createWithClassesToParse(String kind, String classesToParse) {
        CSSElement cssElement = new CSSElement();
        // Null or empty input leaves classes null rather than an empty set. equals and hashCode
        // treat null as its own value, distinct from any set.
        if (TextUtils.isEmpty(classesToParse) == false) {
            if (classesToParse.contains(" ")) {
                // Classes go into a set, so duplicates collapse and order is lost: "x y x" gives
                // {x, y}.
                cssElement.classes = new HashSet<>(Arrays.asList(TextUtils.split(classesToParse, " ")));
            } else {
                cssElement.classes = new HashSet<>();
                cssElement.classes.add(classesToParse);
            }
        }
        cssElement.kind = kind;
        return cssElement;
    }

    public Set<String> getClasses() {
        return classes;
    }

    public String getKind() {
        return kind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CSSElement)) return false;

        CSSElement that = (CSSElement) o;

        // Classes are compared as sets, so "a b" and "b a" of the same kind are equal.
        if (classes != null ? !classes.equals(that.classes) : that.classes != null) return false;
        if (kind != null ? !kind.equals(that.kind) : that.kind != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = classes != null ? classes.hashCode() : 0;
        result = 31 * result + (kind != null ? kind.hashCode() : 0);
        return result;
    }
}
