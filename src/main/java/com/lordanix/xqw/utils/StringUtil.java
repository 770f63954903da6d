/*
 * Stateless string helpers for building request URLs and handling response text; each method works
 * alone and shares nothing with the others.
 */
package com.lordanix.xqw.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 字符串工具
 */
public class StringUtil {

	/**
	 * null、空串或只含空白时为 true。
	 */
	public static boolean isEmpty(String str) {
		// trim removes every char up to U+0020, so a string of only spaces or tabs also counts as
		// empty.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 去掉制表符和回车换行（解析 JSON 前用）。null 得到空串。
	 */
	public static String replaceBlank(String str) {
		if (str == null) {
			return "";
		}
		// Ordinary spaces stay; only tab, CR and LF are removed.
		return str.replaceAll("[\t\r\n]", "");
	}

	/**
	 * 依次用 values 替换模板里的每个 "#"，例如 "ios/voteDeatil?apiKey=#&voteId=#&userId=#"。
	 * values 用完后剩下的 "#" 原样保留。
	 */
	public static String urlParamReplace(String template, String... values) {
		StringBuilder sb = new StringBuilder();
		int index = 0;
		for (int i = 0; i < template.length(); i++) {
			char c = template.charAt(i);
			// Values are inserted verbatim with no URL encoding: "a=#&b=#" with ("1") gives
			// "a=1&b=#", and values beyond the number of '#' are ignored.
			if (c == '#' && index < values.length) {
				sb.append(values[index++]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 按 UTF-8 读完整个流。
	 */
	public static String InputStream2String(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		// Decoding happens once after all bytes are collected, so a UTF-8 character split across
		// two 1024-byte reads still decodes; the stream is read to its end but not closed here.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return new String(out.toByteArray(), "utf-8");
	}

	/**
	 * 半角转全角：空格变 \u3000，其他 ASCII 可见字符加 65248。
	 */
	public static String ToSBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == ' ') {
				c[i] = '\u3000';
			} else if (c[i] > 32 && c[i] < 127) {
				c[i] = (char) (c[i] + 65248);
			}
		}
		return new String(c);
	}
}
