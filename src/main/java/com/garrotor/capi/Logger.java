/*
 * Static logging helpers for the package. Only the warning methods write anything, to Android's
 * log under one tag. The debug, assertion and database methods do nothing, isDebugEnabled reports
 * false, and debugDump returns the stream it was given unchanged.
 */
package com.garrotor.capi;

import android.content.ContentValues;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

class Logger
{
	private static final String TAG = "verveapi";
	
	private Logger()
	{
	}
	
	public static void logDebug(String msg)
	{
	}
	
	public static void logDebug(String msg, Throwable throwable)
	{
	}
	
	public static void logWarning(String msg, Throwable throwable)
	{
		Log.w(TAG, msg, throwable);
	}
	
	public static void logWarning(String msg)
	{
		Log.w(TAG, msg);
	}
	
	public static boolean isDebugEnabled()
	{
		return false;
	}
	
	public static InputStream debugDump(String msg, InputStream in) throws IOException
	{
		return in;
	}
	
	public static void assertTrue(boolean cond)
	{
	}

	public static void logDBInsert(String table, ContentValues values)
	{
	}

	public static void logDBUpdate(String table, ContentValues values)
	{
	}
}
