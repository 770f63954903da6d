/*
 * Formats the current time and server timestamps with China-locale SimpleDateFormat patterns
 * created anew on each call.
 */
package com.lordanix.xqw.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间戳
 */
public class TimeStamp {

	/**
	 * 当前时间 yyyyMMddHHmmssSSS 的前 len 位，getTime(14) 即 yyyyMMddHHmmss。
	 */
	public static String getTime(int len) {
		String time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date());
		// len must lie in 0..17, the pattern's length, or substring throws; getTime(8) gives
		// yyyyMMdd.
		return time.substring(0, len);
	}

	/**
	 * 把服务器时间 yyyyMMddHHmmss（与 nowTime 同格式）转成 yyyy-MM-dd HH:mm 显示。
	 */
	public static String formatTime(String time) throws ParseException {
		// Unparseable input throws ParseException to the caller.
		Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).parse(time);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
	}
}
