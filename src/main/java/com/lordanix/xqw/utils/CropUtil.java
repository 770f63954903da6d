package com.lordanix.xqw.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 裁剪前把图片存成临时文件
 */
public class CropUtil {

	/**
	 * 以 PNG 存到 SD 卡 xqw/ 目录下的 name，返回该文件。
	 */
	public static File makeTempFile(Bitmap bitmap, String name) {
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/xqw/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, name);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}
}
