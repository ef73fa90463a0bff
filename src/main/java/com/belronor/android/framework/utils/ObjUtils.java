package com.belronor.android.framework.utils;

/**
 * Null-safe equality and hash helpers.
 */
public final class ObjUtils {

    private ObjUtils() {
    }

    public static boolean equals(final Object a, final Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    public static int hashCode(final Object o) {
        return o == null ? 0 : o.hashCode();
    }
}
