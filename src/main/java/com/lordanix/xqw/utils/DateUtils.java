package com.lordanix.xqw.utils;

import android.content.Context;

import com.lordanix.xqw.db.TimeOperation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 流量统计用的日期。以服务器日期为准：TimeOperation 存下的 yyyyMMdd；没有时用本机时间。
 */
public class DateUtils {

	private static Calendar getCalendar(Context context) {
		Calendar calendar = Calendar.getInstance();
		String date = TimeOperation.read(context);
		if (date != null && date.length() >= 8) {
			try {
				calendar.setTime(new SimpleDateFormat("yyyyMMdd", Locale.CHINA).parse(date.substring(0, 8)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return calendar;
	}

	/**
	 * 当月天数
	 */
	public static int getCurrentMonthLastDay(Context context) {
		return getCalendar(context).getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * [0] 月份（1-12），[1] 当月第几天
	 */
	public static int[] getDay(Context context) {
		Calendar calendar = getCalendar(context);
		return new int[] { calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH) };
	}
}
