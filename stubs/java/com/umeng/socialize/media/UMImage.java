/*
 * Stand-in for the Umeng social share SDK's UMImage (outside code that no registry serves): the picture of a
 * share, a file path or URL, or a drawable resource.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	/** The file path or URL, or null for a resource. */
	public final String path;
	/** The drawable resource, or 0 for a path. */
	public final int resId;

	public UMImage(Context context, String path) {
		this.path = path;
		this.resId = 0;
	}

	public UMImage(Context context, int resId) {
		this.path = null;
		this.resId = resId;
	}
}
