/*
 * When an animation ends, loads a logo bitmap chosen by the screen's short side into the given
 * ImageView, shows it, and clears the ad view's two logo flags. The start and repeat callbacks do
 * nothing.
 */
package com.calmelia.mocast;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.InputStream;

import com.brivono.SystemUtil;

final class LogoAnimationListener implements Animation.AnimationListener {

	private Context context;
	final IMochaAdView adView;

	public LogoAnimationListener(IMochaAdView adView, Context activity,
			ImageView logoView) {
		this.adView = adView;
		this.logoView = logoView;
		context = activity;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		int screenWidth = SystemUtil.getInstance().getShortSide(context);
		String imagePath = "com/imocha/image/";
		// The cut-offs match createLogoView: up to 300, 400 and 500 pixels, then the largest
		// asset.
		if (screenWidth <= 300) {
			imagePath = imagePath + "240x320_out.png";
		} else if (screenWidth <= 400) {
			imagePath = imagePath + "320x480_out.png";
		} else if (screenWidth <= 500) {
			imagePath = imagePath + "480x800_out.png";
		} else {
			imagePath = imagePath + "720x1280_out.png";
		}
		InputStream in;
		Bitmap bm;
		try {
			in = SystemUtil.getInstance().openAsset(context, imagePath);
			bm = BitmapFactory.decodeStream(in);
			in.close();
			logoView.setImageBitmap(bm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 0 is View.VISIBLE. The view is shown and the flags are cleared even if the asset failed
		// to load, which leaves the view without a new bitmap.
		logoView.setVisibility(0);
		adView.logoAnimating = false;
		adView.logoTaskScheduled = false;
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	private ImageView logoView;
}
