/*
 * Scales bitmaps through an Android Matrix and wraps a bitmap as a Drawable; prorate picks one
 * factor for both axes and hands it to scaleBitmap.
 */
package com.lordanix.xqw.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 图片缩放和转换
 */
public class ImageUtil {

	/**
	 * 横向按 sx、纵向按 sy 缩放
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, float sx, float sy) {
		Matrix matrix = new Matrix();
		matrix.postScale(sx, sy);
		// createBitmap copies the full source rectangle through the matrix with filtering on, so
		// the output is about width*sx by height*sy pixels.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 等比缩放到刚好放进 width x height。bitmap 为 null 时返回 null。
	 */
	public static Bitmap prorate(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		// The smaller ratio keeps both sides inside the box: 200x100 into 100x100 gives min(0.5,
		// 1.0) = 0.5 and a 100x50 result.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		return scaleBitmap(bitmap, scale, scale);
	}

	public static Drawable bitmapToDrawale(Bitmap bitmap) {
		return new BitmapDrawable(bitmap);
	}
}
