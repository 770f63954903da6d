/*
 * Holds FinalBitmap's two placeholder bitmaps, one shown while an image downloads and one shown
 * when it fails. Each stays null until configured, and a null placeholder is simply not shown.
 */
package com.lordanix.xqw.afinalbitmap;

import android.graphics.Bitmap;

/**
 * 显示配置: 加载中显示的图片和加载失败显示的图片, 未配置时为 null。
 */
public class BitmapDisplayConfig {
	private Bitmap loadingBitmap;
	private Bitmap loadfailBitmap;

	public Bitmap getLoadingBitmap() {
		return loadingBitmap;
	}

	public void setLoadingBitmap(Bitmap loadingBitmap) {
		this.loadingBitmap = loadingBitmap;
	}

	public Bitmap getLoadfailBitmap() {
		return loadfailBitmap;
	}

	public void setLoadfailBitmap(Bitmap loadfailBitmap) {
		this.loadfailBitmap = loadfailBitmap;
	}
}
