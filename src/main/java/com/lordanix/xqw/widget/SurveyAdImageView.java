/*
 * Shows an ad image scaled to the full screen width, with a height of 250/325 of that width.
 * loadImage asks BitmapCache for data.img and passes this view as the HTTP callback. A usable
 * cached bitmap is shown at once; otherwise a placeholder appears until onLoad decodes, scales and
 * shows the downloaded bytes. data must be set before loadImage runs.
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

public class SurveyAdImageView extends ImageView implements HttpCallback<Bitmap>{

	private float finalHeight;
	private float finalWidth;
	public AdManager.AD data;
	public ImageView mask;

	public SurveyAdImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SurveyAdImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SurveyAdImageView(Context context) {
		super(context);
		init();
	}

	private void init(){
		XqwApp app = XqwApp.getInstance();
		finalWidth = app.screenWidth;
		// For example, a 650 px wide screen gives a target of 650×500.
		finalHeight = finalWidth/325f*250f;
	}

	public void loadImage(Context context ){
		Bitmap bitmap = BitmapCache.getBitmapWithLruCache( getContext(),data.img,Constants.picCachePath,this );
		// A missing or already recycled cached bitmap shows the default picture, leaving onLoad to
		// replace it.
		if( bitmap==null || bitmap.isRecycled() ){
			setImageResource(R.drawable.default_s);
		} else {
			// Each axis gets its own factor, so a 325×250 bitmap on that 650 px screen scales by 2
			// and 2. A source with a different aspect ratio is stretched to fit.
			bitmap = ImageUtil.scaleBitmap(bitmap, finalWidth / bitmap.getWidth(),finalHeight / bitmap.getHeight());
			setImageBitmap(bitmap);
		}
	}


	@Override
	public Bitmap onLoad(byte[] result) {
		
		Log.d("success", "!!");
		Bitmap bitmapNet = null;
		try {
			// Null or empty data leaves the current image in place and returns null.
			if( result !=null && result.length>0 ){//如果网络返回数据，解析成图片
				bitmapNet  = BitmapFactory.decodeByteArray(result, 0, result.length);
			}
			if( bitmapNet != null ){
				bitmapNet = ImageUtil.scaleBitmap(bitmapNet,finalWidth/bitmapNet.getWidth(),finalHeight/bitmapNet.getHeight());
				setImageBitmap( bitmapNet );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If an exception is thrown after decoding, this returns whatever bitmapNet last held.
		return bitmapNet;
	}

	@Override
	public void onLoadFail() {

	}

	@Override
	public void onUnLoad(Bitmap data) {

	}
}
