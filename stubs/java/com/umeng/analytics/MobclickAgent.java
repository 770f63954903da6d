/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent, outside code that no registry serves. Analytics is an
 * outside service: this keeps its calls working and logs them in debug mode, sending nothing anywhere.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static boolean debug;

	public static void setDebugMode(boolean debugMode) {
		debug = debugMode;
	}

	public static void updateOnlineConfig(Context context) {
		log("updateOnlineConfig");
	}

	public static void onError(Context context) {
		log("onError");
	}

	public static void onResume(Context context) {
		log("onResume " + context);
	}

	public static void onPause(Context context) {
		log("onPause " + context);
	}

	public static void onPageStart(String page) {
		log("onPageStart " + page);
	}

	public static void onPageEnd(String page) {
		log("onPageEnd " + page);
	}

	public static void onEvent(Context context, String eventId) {
		log("onEvent " + eventId);
	}

	private static void log(String message) {
		if (debug)
			Log.d(TAG, message);
	}
}
