/*
 * Decodes an image file, subsampling by a power of two so the long side is at most 1024 pixels,
 * and throws instead of returning null.
 */
package com.lordanix.xqw.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

/**
 * 从文件读图片
 */
public class BitmapUtils {

	/** 解码时长边的上限，超过时按 2 的幂缩小采样 */
	private static final int MAX_SIDE = 1024;

	/**
	 * 解码文件；大图先缩小采样。读不出图片时抛异常。
	 */
	public static Bitmap convertBitmap(File file) throws Exception {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This call only fills outWidth/outHeight; no pixels are allocated.
		BitmapFactory.decodeFile(file.getPath(), opts);
		int sampleSize = 1;
		// For example, a 4000x3000 file stops at sampleSize 4, since 4000/4=1000.
		while (Math.max(opts.outWidth, opts.outHeight) / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), opts);
		// decodeFile returns null for a missing or non-image file; that becomes an IOException
		// carrying the path.
		if (bitmap == null) {
			throw new IOException("cannot decode " + file.getPath());
		}
		return bitmap;
	}
}
