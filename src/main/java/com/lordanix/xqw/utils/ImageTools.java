/*
 * Scales bitmaps either to an exact size or proportionally down to a longest-side limit, saves a
 * bitmap as a PNG file, and reads an activity's display width. The limit-based zoom works out a
 * size and calls the exact-size zoom; savePhotoToSDCard calls savePhotoToSDCard1 and drops the
 * path it returns.
 */
package com.lordanix.xqw.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片缩放和保存
 */
public class ImageTools {

	/**
	 * 缩放到 width x height，返回新图。
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale((float) width / w, (float) height / h);
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	}

	/**
	 * 等比缩小，使长边不超过 maxSize；本来就不大于 maxSize 时原样返回。
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int maxSize) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int max = Math.max(w, h);
		if (max <= maxSize) {
			return bitmap;
		}
		float scale = (float) maxSize / max;
		// For 800x600 and maxSize 400, scale is 0.5 and the result is 400x300; Math.max(1, ...)
		// stops a very thin side from rounding to 0.
		return zoomBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)));
	}

	/**
	 * 以 PNG 存为 path/photoName.png，目录不存在时先建。
	 */
	public static void savePhotoToSDCard(Bitmap photoBitmap, String path, String photoName) {
		savePhotoToSDCard1(photoBitmap, path, photoName);
	}

	/**
	 * 同 savePhotoToSDCard，返回文件路径；失败时返回 ""。
	 */
	public static String savePhotoToSDCard1(Bitmap photoBitmap, String path, String photoName) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File photoFile = new File(path, photoName + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(photoFile);
			// A null bitmap or a failed compress falls through, after finally closes the stream,
			// to deleting the empty or partial file and returning "".
			if (photoBitmap != null && photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				out.flush();
				return photoFile.getPath();
			}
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
		photoFile.delete();
		return "";
	}

	/**
	 * 屏幕宽度（像素）
	 */
	public static int getWindowsWidthDisplay(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay().getWidth();
	}
}
