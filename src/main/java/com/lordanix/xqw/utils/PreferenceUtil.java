/*
 * Reads and writes single String or boolean values in a private preferences file chosen by the
 * caller; each call opens the file by name, so a writer and its readers meet only when they pass
 * the same prefsName and key.
 */
package com.lordanix.xqw.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 读写 SharedPreferences。文件名由调用者给出（应用里一直是 "SZXQWConfig"），MODE_PRIVATE。
 */
public class PreferenceUtil {

	public static String getValue(Context context, String prefsName, String key, String defValue) {
		SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// defValue comes back when the key was never saved; a key saved as a boolean makes
		// getString throw ClassCastException, so one key must keep one type.
		return sp.getString(key, defValue);
	}

	public static boolean getValue(Context context, String prefsName, String key, boolean defValue) {
		SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return sp.getBoolean(key, defValue);
	}

	public static void saveValue(Context context, String prefsName, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// commit writes the file before returning, so the call does disk I/O on the caller's
		// thread and the value is readable as soon as it returns.
		sp.edit().putString(key, value).commit();
	}

	public static void saveValue(Context context, String prefsName, String key, boolean value) {
		SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		sp.edit().putBoolean(key, value).commit();
	}
}
