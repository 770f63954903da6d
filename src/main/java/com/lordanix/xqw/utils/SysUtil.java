/*
 * Reads phone identifiers and the app's version through Android system services, turning a missing
 * value or a refused permission into an empty string so callers can send the result without null
 * checks. autoSetListViewHeight measures every adapter row to size a ListView that sits in a
 * scroll container, and random draws a small number.
 */
package com.lordanix.xqw.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Random;

/**
 * 系统信息（手机卡、设备号、版本）和界面小工具
 */
public class SysUtil {

	/**
	 * IMSI，作为 simId 上传。读不到（无卡或无权限）时为空串。
	 */
	public static String getIMSI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm.getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (SecurityException e) {
			// Without the phone-state permission the call throws SecurityException, which is
			// logged and gives the same empty string as a device without a SIM.
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * SIM 卡序列号。读不到时为空串。
	 */
	public static String getSIM(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String sim = tm.getSimSerialNumber();
			return sim == null ? "" : sim;
		} catch (SecurityException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * IMEI。读不到时为空串。
	 */
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (SecurityException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getAppVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionCode is an int turned into text, e.g. 12 becomes "12"; the empty string
			// appears only if the package lookup fails.
			return String.valueOf(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getAppVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 按所有行的高度设置 ListView 的高度，让它在 ScrollView 里完整显示。
	 */
	public static void autoSetListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int widthSpec;
		// Once the list has a width, rows are measured at exactly its inner width so wrapping text
		// gets its real height; before the first layout the width is 0 and rows are measured at
		// their natural width.
		if (listView.getWidth() > 0) {
			widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth()
					- listView.getPaddingLeft() - listView.getPaddingRight(), View.MeasureSpec.EXACTLY);
		} else {
			widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			// Every row is built fresh with no convertView and then dropped, so the cost grows
			// with the adapter count.
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, heightSpec);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Example: 3 rows of 50 px, 2 px dividers and 4+4 padding give 150 + 2*2 + 8 = 162 px;
		// with no rows only the padding remains. The list must already have layout params for this
		// to work.
		params.height = totalHeight + listView.getDividerHeight() * (count > 0 ? count - 1 : 0)
				+ listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);
	}

	/**
	 * 1 到 3 的随机数
	 */
	public static int random() {
		// nextInt(3) yields 0..2, so the result is 1, 2 or 3 with equal chance.
		return new Random().nextInt(3) + 1;
	}
}
