package com.lordanix.xqw.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具
 */
public class FileTools {

	/**
	 * 磁盘缓存目录，以 "/" 结尾：有外部存储时用应用的外部缓存目录，否则用内部缓存目录。
	 * 两者都由系统建好。
	 */
	public static String getDiskCacheDirg(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return dir.getPath() + "/";
	}

	/**
	 * 路径存在时为 true；null 为 false。
	 */
	public static boolean isExists(String path) {
		if (path == null) {
			return false;
		}
		return new File(path).exists();
	}

	/**
	 * 转成 PNG 字节
	 */
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * 把 data 写到 path（覆盖），缺的上级目录先建好。成功为 true。
	 */
	public static boolean fileCopy(String path, byte[] data) {
		FileOutputStream out = null;
		try {
			File file = new File(path);
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			out = new FileOutputStream(file);
			out.write(data);
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 流量统计的日期文件（files/time，见 TimeOperation）是否已存在
	 */
	public static boolean isTimeSaved(Context context) {
		return new File(context.getFilesDir().getPath() + "/time").exists();
	}

	public static void mkDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
}
