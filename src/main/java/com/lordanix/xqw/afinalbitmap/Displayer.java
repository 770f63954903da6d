package com.lordanix.xqw.afinalbitmap;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Shows a loaded bitmap using the display config, or shows the fallback bitmap after a failed
 * load.
 */
public interface Displayer {

	/**
	 * @param imageView
	 * @param bitmap
	 *            直接加载Bitmap显示
	 * @param config
	 */
	void loadCompletedisplay(View imageView, Bitmap bitmap, BitmapDisplayConfig config);

	/**
	 * @param imageView
	 * @param bitmap
	 *            加载失败的默认图片
	 */
	void loadFailDisplay(View imageView, Bitmap bitmap);
}
