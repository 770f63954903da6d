/*
 * Static wrappers that write to the Android log under one fixed tag, each with an empty message.
 * The error variants attach a throwable, so its stack trace is logged.
 */
package com.brivono;

import android.util.Log;

/**
 * Log tool.
 */

public final class Logger
{
	public static void logVerbose()
	{
       	Log.v("SampleSdk","");
	}
	
	public static void logErrorMessage(String message)
	{
       	Throwable t = new Throwable(message);
       	Log.e("SampleSdk", "", t);
	}
	
	public static void logError(Throwable t)
	{
       	Log.e("SampleSdk", "", t);
	}
	
	public static void logWarning(){
		Log.w("SampleSdk", "");
	}
	
	public static void logDebug(){
		Log.d("SampleSdk", "");
	}
}
