package com.lordanix.xqw.utils;

/**
 * Base64 编码（标准字母表，不换行），交给 android.util.Base64。
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
