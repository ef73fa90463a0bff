package com.garrotor.advert.adattribution;

import android.database.Cursor;

// convenience wrapper to simplify cursor value extraction
class CursorReader {

    private final Cursor cursor;

    public CursorReader(Cursor cursor) {
        this.cursor = cursor;
    }

    public String getString(String columnName, String defaultValue) {
        String result;
        int index = cursor.getColumnIndex(columnName);
        if (index >= 0) {
            result = cursor.getString(index);
        }
        else {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Returns a boxed value. With a null default and a missing column the result is null, and
     * unboxing it would throw.
     */
    Integer getInteger(String columnName, Integer defaultValue) {
        Integer result;
        int index = cursor.getColumnIndex(columnName);
        if (index >= 0) {
            result = cursor.getInt(index);
        }
        else {
            result = defaultValue;
        }
        return result;
    }

    float getFloat(String columnName, float defaultValue) {
        float result;
        int index = cursor.getColumnIndex(columnName);
        if (index >= 0) {
            result = cursor.getFloat(index);
        }
        else {
            result = defaultValue;
        }
        return result;
    }

    double getDouble(String columnName, double defaultValue) {
        double result;
        int index = cursor.getColumnIndex(columnName);
        if (index >= 0) {
            result = cursor.getDouble(index);
        }
        else {
            result = defaultValue;
        }
        return result;
    }

}
