/*
 * Collects request parameters in insertion order: text pairs, which FinalHttp sends as a query
 * string or form body, and files, whose presence makes FinalHttp switch to multipart. FinalHttp
 * reads the package-private maps directly.
 */
package com.lordanix.xqw.afinalhttp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数: 文本参数和文件参数。放入了文件时, FinalHttp 以 multipart/form-data 提交。
 */
public class AjaxParams {
	private static final String ENCODING = "UTF-8";

	/**
	 * LinkedHashMap sends entries in the order they were added; putting an existing key again
	 * replaces its value but keeps its first position.
	 */
	Map<String, String> urlParams = new LinkedHashMap<String, String>();
	Map<String, File> fileParams = new LinkedHashMap<String, File>();

	public AjaxParams() {
	}

	/** 值为 null 的参数不发送 */
	public void put(String key, String value) {
		// A null key or value is dropped without notice, while an empty string is still sent as
		// "key=".
		if (key != null && value != null) {
			urlParams.put(key, value);
		}
	}

	/** 放入一个文件, 文件不存在时抛出 FileNotFoundException */
	public void put(String key, File file) throws FileNotFoundException {
		// Checked when the file is added, so a directory or missing path fails here rather than
		// during the upload; a null file throws NullPointerException.
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		fileParams.put(key, file);
	}

	boolean hasFiles() {
		return !fileParams.isEmpty();
	}

	/** 文本参数编码为 a=1&b=2 (UTF-8) */
	String getParamString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : urlParams.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Both key and value are encoded; e.g. key "q" with value "a b&c" becomes
				// "q=a+b%26c". With no text parameters the result is an empty string.
				sb.append(URLEncoder.encode(entry.getKey(), ENCODING)).append('=')
						.append(URLEncoder.encode(entry.getValue(), ENCODING));
			}
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch is not expected to run.
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
}
