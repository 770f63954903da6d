/*
 * Reads the active connection from ConnectivityManager to tell mobile data from other links, and
 * to spot a CMWAP access point. It stores the CMWAP result in a static flag that HttpTools reads
 * on every request, so the check must run before requests for the proxy choice to hold.
 */
package com.lordanix.xqw.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 当前网络的类型
 */
public class Network {

	/**
	 * 当前是否 CMWAP 接入点（请求要走 10.0.0.172:80 代理）。由 checkNetworkCmWap 设置。
	 */
	public static boolean isNetworkCmWap = false;

	/**
	 * 检查当前是否移动网络的 CMWAP 接入点，结果也记到 isNetworkCmWap。
	 */
	public static boolean checkNetworkCmWap(Context context) {
		boolean cmwap = false;
		NetworkInfo info = getActiveNetworkInfo(context);
		// Only mobile connections are checked; no active network, or any other type, counts as not
		// CMWAP.
		if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
			String extraInfo = info.getExtraInfo();
			// The access point name is compared in lower case, so "CMWAP" and "cmwap" both match.
			cmwap = extraInfo != null && extraInfo.toLowerCase().contains("cmwap");
		}
		// The flag is overwritten on every check, so a later switch away from CMWAP clears it.
		isNetworkCmWap = cmwap;
		return cmwap;
	}

	/**
	 * 当前是否用移动数据（GPRS/3G…）上网
	 */
	public static boolean isGprsState(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null when there is no active connection; both callers treat that as not mobile.
		return cm.getActiveNetworkInfo();
	}
}
