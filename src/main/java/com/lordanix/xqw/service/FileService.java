/*
 * Reads and writes whole small files in the app's private files directory through the stored
 * Context. readDateFile loads a file into a UTF-8 string and writeDateFile replaces a file with
 * given bytes.
 */
package com.lordanix.xqw.service;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 读写应用私有目录（files/）下的小文件，例如保存最新 id 的 vote.txt。
 * 构造时只记下 context（调用者在 Activity 的字段初始化里就创建它）。
 */
public class FileService {
	private Context context;

	public FileService(Context context) {
		this.context = context;
	}

	/**
	 * 读出文件内容（UTF-8）。文件不存在时抛 FileNotFoundException。
	 */
	public String readDateFile(String fileName) throws Exception {
		// openFileInput takes a bare file name inside the private directory, not a path.
		FileInputStream in = context.openFileInput(fileName);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// The bytes are decoded only after the whole file is read, so a multi-byte character
			// split across 1024-byte buffers is not broken.
			return new String(out.toByteArray(), "utf-8");
		} finally {
			in.close();
		}
	}

	/**
	 * 用 data 覆盖文件内容
	 */
	public void writeDateFile(String fileName, byte[] data) throws Exception {
		// MODE_PRIVATE without append truncates, so the old content is replaced, not extended.
		FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
