/*
 * Stand-in for the Baidu mobile statistics SDK's StatService, outside code that no registry serves. Statistics
 * is an outside service: this keeps the settings the app makes and logs its events, sending nothing anywhere.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
	private static final String TAG = "StatService";
	static int sessionTimeOut;
	static int logSenderDelayed;
	static SendStrategyEnum sendStrategy;

	public static void setSessionTimeOut(int seconds) {
		sessionTimeOut = seconds;
	}

	public static void setOn(Context context, int exceptionLog) {
		Log.d(TAG, "setOn " + exceptionLog);
	}

	public static void setLogSenderDelayed(int seconds) {
		logSenderDelayed = seconds;
	}

	public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval,
			boolean onlyWifi) {
		sendStrategy = strategy;
	}

	public static void onEvent(Context context, String eventId, String label) {
		Log.d(TAG, "onEvent " + eventId + " " + label);
	}
}
