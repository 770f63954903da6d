/*
 * Full-width ad strip whose image is scaled to a fixed 400:60 box. loadImage first asks
 * BitmapCache for the picture at data.img, passing this view as the HttpCallback. If a usable
 * bitmap comes back at once, it is scaled and shown. Otherwise onLoad can show one when raw bytes
 * arrive. Both paths notify the optional OnAdLoadCallback only after an image has been set.
 */
package com.lordanix.xqw.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.lordanix.xqw.common.XqwApp;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.utils.AdManager;
import com.lordanix.xqw.utils.BitmapCache;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.ImageUtil;

public class AdBarImageView extends ImageView implements HttpCallback<Bitmap> {

	public AdManager.AD data;
	public ImageView mask;
	private float finalWidth;
	private float finalHeight;
	/**
	 * Optional listener; stays null unless setCallback is called.
	 */
	private OnAdLoadCallback callback;

	public interface OnAdLoadCallback {
		void onAdLoadOk();
	}

	public AdBarImageView(Context context) {
		super(context);
		init();
	}

	public AdBarImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AdBarImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		XqwApp app = XqwApp.getInstance();
		finalWidth = app.screenWidth;
		// Height is 60/400 of the screen width. For example, a width of 1080 gives 162.
		finalHeight = finalWidth / 400f * 60;
		this.setBackgroundColor(Color.WHITE);
	}

	/**
	 * data must be set first. The context argument is ignored, and the view's own context is
	 * passed instead.
	 */
	public void loadImage(Context context) {
		Bitmap bitmap = BitmapCache.getBitmapWithLruCache(getContext(),
				data.img, Constants.picCachePath, this);
		if (null != bitmap && !bitmap.isRecycled()) {
			// Width and height are scaled separately, so the bitmap is stretched to exactly
			// finalWidth by finalHeight without keeping its aspect ratio.
			bitmap = ImageUtil.scaleBitmap(bitmap, finalWidth
					/ bitmap.getWidth(), finalHeight / bitmap.getHeight());
			this.setImageBitmap(bitmap);
			if (callback != null) {
				callback.onAdLoadOk();
			}
		}
	}

	@Override
	public void onLoadFail() {

	}

	/**
	 * A null or empty response, or bytes that do not decode, leaves the view unchanged, skips the
	 * callback and returns null. Any exception during decode or scaling is printed, and the bitmap
	 * value reached so far is returned.
	 */
	@Override
	public Bitmap onLoad(byte[] response) {
		Bitmap bitmap = null;
		Log.d("success", "!!");
		try {
			if (null != response && response.length > 0) {
				bitmap = BitmapFactory.decodeByteArray(response, 0,
						response.length);
			}
			if (null != bitmap) {
				bitmap = ImageUtil.scaleBitmap(bitmap, finalWidth
						/ bitmap.getWidth(), finalHeight / bitmap.getHeight());
				this.setImageBitmap(bitmap);
				if (callback != null) {
					callback.onAdLoadOk();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	public void onUnLoad(Bitmap t) {

	}

	public void setCallback(OnAdLoadCallback callback) {
		this.callback = callback;
	}

}
