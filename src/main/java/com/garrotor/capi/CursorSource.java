/*
 * Exposes the current row of an Android Cursor as a name-keyed value source, as an
 * AbstractValueSource. Each getter looks up the column index by name and returns the supplied
 * default only when no such column exists. The caller must position the cursor on a row before
 * reading and keep it open while this object is used.
 */
package com.garrotor.capi;

import android.database.Cursor;

import java.util.Date;

class CursorSource extends AbstractValueSource
{
   private final Cursor cursor;
   
   public CursorSource(Cursor cursor)
   {
      this.cursor = cursor;
   }

   public Date getDate(final String name, final Date defaultValue)
   {
      Date res = defaultValue;
      // getColumnIndex returns -1 for an unknown column name, which selects the default.
      final int idx = cursor.getColumnIndex(name);
      if (idx >= 0)
      {
         // Dates are stored as epoch milliseconds in a numeric column, so a value of 1000 becomes
         // one second past the epoch.
         final long longDate = cursor.getLong(idx);
         res = new Date(longDate);
      }
      return res;
   }

   public String getValue(final String name, final String defaultValue)
   {
      String res = defaultValue;
      final int idx = cursor.getColumnIndex(name);
      if (idx >= 0)
      {
         res = cursor.getString(idx);
      }
      return res;
   }

   public int getInt(final String name, final int defaultValue)
   {
      int res = defaultValue;
      final int idx = cursor.getColumnIndex(name);
      if (idx >= 0)
      {
         res = cursor.getInt(idx);
      }
      return res;
   }

   public float getFloat(final String name, final float defaultValue)
   {
      float res = defaultValue;
      final int idx = cursor.getColumnIndex(name);
      if (idx >= 0)
      {
         res = cursor.getFloat(idx);
      }
      return res;
   }

   public long getLong(final String name, final long defaultValue) {
      long res = defaultValue;
      final int idx = cursor.getColumnIndex(name);
      if (idx >= 0) {
         res = cursor.getLong(idx);
      }
      return res;
   }
}
