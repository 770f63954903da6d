/*
 * Banner page sized to 12:5 of the screen width, used as a page in RecommondViewPager. The image
 * comes from BitmapCache when available, with this view registered as the HttpCallback. It is
 * stretched to the box, and a cache miss shows a default drawable until onLoad delivers bytes.
 * Failed or undecodable downloads switch the background to a loading drawable.
 */
package com.lordanix.xqw.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.lordanix.xqw.R;
import com.lordanix.xqw.common.XqwApp;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.utils.AdManager;
import com.lordanix.xqw.utils.BitmapCache;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.ImageUtil;

public class BannerImageView extends ImageView implements HttpCallback<Bitmap> {
	
	public AdManager.AD data;
	public ImageView mask;
	private float finalWidth;
	private float finalHeight;
	
	public BannerImageView(Context context) {
		super(context);
		init(context);
	}
	
	public BannerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BannerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context) {
		XqwApp app = XqwApp.getInstance();
		finalWidth = app.screenWidth;
		// 5/12 of the width. For example, a width of 1080 gives 450.
		finalHeight = finalWidth / 12f * 5;
		
		// FIT_XY also stretches the placeholder drawables to the view bounds.
		this.setScaleType(ScaleType.FIT_XY);
	}
    
    public void loadImage(Context context) {
    	Bitmap bitmap = BitmapCache.getBitmapWithLruCache(getContext(), data.img, Constants.picCachePath, this);
		// A recycled bitmap is treated the same as a cache miss.
		if(null != bitmap && !bitmap.isRecycled()) {
			bitmap = ImageUtil.scaleBitmap(bitmap, finalWidth / bitmap.getWidth(), finalHeight / bitmap.getHeight());
			this.setImageBitmap(bitmap);
		} else {
			// Shown until onLoad replaces it.
			this.setImageResource(R.drawable.default_s);
		}
	}

	@Override
	public void onLoadFail() {
		this.setBackgroundResource(R.drawable.loading_xqw);
	}

	@Override
	public Bitmap onLoad(byte[] response) {
		Bitmap bitmap = null;
		Log.d("success", "!!");
		try {
			if(null != response && response.length > 0) {
				bitmap = BitmapFactory.decodeByteArray(response, 0, response.length);
			}
			if(null != bitmap) {
				bitmap = ImageUtil.scaleBitmap(bitmap, finalWidth / bitmap.getWidth(), finalHeight / bitmap.getHeight());
				this.setImageBitmap(bitmap);
			} else {
				// Reached when the response is null, empty or not decodable. The image itself
				// stays unchanged.
				this.setBackgroundResource(R.drawable.loading_xqw);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	public void onUnLoad(Bitmap t) {
		
	}
	
	/**
	 * Only delegates to the superclass.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
