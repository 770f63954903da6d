/*
 * Stores bitmaps in memory by string key, with single removal and full clearing.
 */
package com.lordanix.xqw.afinalbitmap;

import android.graphics.Bitmap;

public interface IMemoryCache {
	public void put(String key, Bitmap bitmap);

	public Bitmap get(String key);

	public void remove(String key);

	public void evictAll();
}
