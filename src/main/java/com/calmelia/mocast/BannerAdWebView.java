/*
 * Hosts a banner ad in a JavaScript-enabled WebView, with a fixed-size RelativeLayout container
 * that is handed, hidden, to the ad view found through AdManager2's weak-reference map. Both
 * constructors resolve that ad view first and stop early if it is gone. prepare tears the view
 * down and nulls the shared references, after which the other callbacks return early.
 * createDelayedTask schedules a RefreshAdTask, which calls back into it when it finishes, forming
 * the auto-refresh cycle. Touches go to the WebView for HTML actions; otherwise they run the
 * configured click action, at most once per two seconds.
 */
package com.calmelia.mocast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import com.brivono.Logger;
import com.brivono.SystemUtil;

final class BannerAdWebView extends WebView implements AdViewController {

	/**
	 * Weak, so this view does not keep the ad view alive; each method rereads it and stops when it
	 * or its referent is null.
	 */
	WeakReference adViewRef;
	RelativeLayout container;
	double bannerWidth;
	double bannerHeight;
	long lastUpdateTime;
	/**
	 * True only when the size came from the map constructor.
	 */
	boolean fromMap;
	boolean ready;
	boolean visible;

	BannerAdWebView(Context context, String adViewKey) {
		super(context);
		fromMap = false;
		ready = true;
		visible = true;
		lastUpdateTime = 0L;
		adViewRef = (WeakReference) AdManager2.instance.adViewWindows
				.get(adViewKey);
		// If the key is unknown or the ad view was collected, construction ends here, leaving
		// container null and the WebView unconfigured.
		if (adViewRef == null) {
			Logger.logErrorMessage("create banner ad fail, weakAdViewWindow is null");
			return;
		}
		IMochaAdView adView = (IMochaAdView) adViewRef.get();
		if (adView == null) {
			Logger.logErrorMessage("create banner ad fail, adView is null");
			return;
		}
		setWebViewClient(new AdWebViewClient(this));
		WebView.enablePlatformNotifications();
		setHorizontalScrollbarOverlay(false);
		setVerticalScrollbarOverlay(false);
		setScrollContainer(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setSupportZoom(false);
		getSettings().setBuiltInZoomControls(false);
		setBackgroundColor(0xff0000);

		// Any ScrollView children are also told not to act as scroll containers, matching the
		// WebView's own setting.
		int children = getChildCount();
		for (int i = 0; i < children; i++) {
			View view = getChildAt(i);
			if (view instanceof ScrollView) {
				((ScrollView) view).setScrollContainer(false);
			}
		}
		container = new RelativeLayout(context);
		int shortSide = SystemUtil.getInstance().getShortSide(context);
		bannerWidth = shortSide;
		double adScale = 1.0D;
		// Height keeps the 320 by 50 banner ratio against the short side, and short sides of 640
		// or more are scaled by 0.75. A 480 short side gives 480 by 75; a 720 short side gives
		// 112.5 x 0.75 = 84.375, cast to 84.
		bannerHeight = 50D * ((double) shortSide / 320D);
		if (shortSide >= 640D) {
			adScale = 0.75D;
		}
		bannerHeight = adScale * bannerHeight;
		container.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(
				(int) bannerWidth, (int) bannerHeight));
		fromMap = false;
		ready = true;
		// 4 is View.INVISIBLE, so the container takes its layout space but stays hidden.
		container.setVisibility(4);
		adView.updata(container);
	}

	BannerAdWebView(Context context, String adViewKey,HashMap map) {
		super(context);
		fromMap = false;
		ready = true;
		visible = true;
		lastUpdateTime = 0L;
		adViewRef = (WeakReference) AdManager2.instance.adViewWindows
				.get(adViewKey);
		if (adViewRef == null) {
			Logger.logErrorMessage("create banner ad fail, weakAdViewWindow is null");
			return;
		}
		IMochaAdView adView = (IMochaAdView) adViewRef.get();
		if (adView == null) {
			Logger.logErrorMessage("create banner ad fail, adView is null");
			return;
		}
		setWebViewClient(new AdWebViewClient(this));
		WebView.enablePlatformNotifications();
		setHorizontalScrollbarOverlay(false);
		setVerticalScrollbarOverlay(false);
		setScrollContainer(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setSupportZoom(false);
		getSettings().setBuiltInZoomControls(false);
		setBackgroundColor(0xff0000);

		int children = getChildCount();
		for (int i = 0; i < children; i++) {
			View view = getChildAt(i);
			if (view instanceof ScrollView) {
				((ScrollView) view).setScrollContainer(false);
			}
		}
		container = new RelativeLayout(context);
		// The values must be Integer; a missing key makes the unboxing throw NullPointerException.
		bannerWidth = (Integer)map.get("ad_banner_width_pixel");
		bannerHeight = (Integer)map.get("ad_banner_height_pixel");
		container.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(
				(int) bannerWidth, (int) bannerHeight));
		fromMap = true;
		ready = true;
		container.setVisibility(4);
		adView.updata(container);
	}

	/**
	 * Exceptions are swallowed. If opening throws, false is returned and no click is logged; if
	 * only the log call throws, the browser result is still returned.
	 */
	static boolean clickAdLink(IMochaAdView adView, String url) {
		boolean result = false;
		try {
			result = SystemUtil.getInstance().openUrlInBrowser(
					(Context) adView.activityRef.get(), url);
			adView.sendClickAdLog(adView.configFile);
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Same flow as clickAdLink, but it passes a target to openBrowserActivity.
	 */
	static boolean clickAdLinkWithTarget(IMochaAdView adView, String url,
			String target) {
		boolean result = false;
		try {
			result = SystemUtil.getInstance().openBrowserActivity(
					(Context) adView.activityRef.get(), url, target);
			adView.sendClickAdLog(adView.configFile);
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Returns null when the config hides the logo or the activity is gone. If the asset cannot be
	 * read, the ImageView is still returned, without a bitmap.
	 */
	static View createLogoView(IMochaAdView adView) {
		ImageView logoView = null;
		if (!adView.configFile.showLogo) {
			return null;
		}
		Activity activity = (Activity) adView.activityRef.get();
		if (activity == null) {
			Logger.logErrorMessage("create logo fail ,activity is null");
			return null;
		}
		logoView = new ImageView(activity);
		int screenWidth = SystemUtil.getInstance().getShortSide(activity);
		String imagePath = "com/imocha/image/";
		// The asset is picked by short side, with cut-offs at 300, 400 and 500 and the largest
		// asset above that; a 480 short side loads 480x800_out.png.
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
			in = SystemUtil.getInstance().openAsset(activity, imagePath);
			bm = BitmapFactory.decodeStream(in);
			in.close();
			logoView.setImageBitmap(bm);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return logoView;
	}

	/**
	 * Called after the one reload of an HTML creative, so the next onPageFinished shows it.
	 */
	static void prepareOwner(BannerAdWebView owner) {
		owner.visible = true;
	}

	@Override
	public final Runnable createDelayedTask(long delay) {
		Runnable task = null;
		// Returns null and schedules nothing when the ad view is gone or autoRefresh is off.
		// Otherwise the delay is in seconds, and the future is kept in refreshFuture.
		if (adViewRef == null)
			return null;
		IMochaAdView adView = (IMochaAdView) adViewRef.get();
		if (adView == null)
			return null;
		if (!adView.autoRefresh)
			return null;
		task = new RefreshAdTask(adViewRef);
		adView.refreshFuture = adView.scheduler.schedule(task, delay, TimeUnit.SECONDS);
		Logger.logVerbose();
		return task;
	}

	@Override
	public final void prepare() {
		// After this the WebView is destroyed and container and adViewRef are null, so the object
		// must not be reused; onTouchEvent and createDelayedTask then return early.
		container.removeAllViews();
		super.stopLoading();
		super.clearCache(true);
		super.clearHistory();
		super.destroy();
		container = null;
		adViewRef = null;
	}

	@Override
	public final void attach(IMochaAdView adView) {
		// Loading is handed to BannerLoader through the ad view's handler instead of running in
		// the caller.
		adView.handler.post(new BannerLoader(adView));
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// Returning true on these failures consumes the touch.
		if (adViewRef == null) {
			Logger.logErrorMessage("bannerAd onTouchEvent fail,weakAdViewWindow is null");
			return true;
		}
		IMochaAdView adView = (IMochaAdView) adViewRef.get();
		if (adView == null) {
			Logger.logErrorMessage("bannerAd onTouchEvent fail,adView is null");
			return true;
		}
		ConfigFile configFile = adView.configFile;
		if (configFile == null) {
			Logger.logErrorMessage("bannerAd onTouchEvent fail,configFile is null");
			return true;
		}
		ClickAction clk = configFile.clickAction;
		String str = "AdWebViewClient-->clk type is " + clk.getClass().getName();
		Logger.logVerbose();
		boolean flag = false;
		// HTML creatives get normal WebView touch handling, with no click log here.
		if (clk instanceof HtmlAction) {
			flag = super.onTouchEvent(event);
		} else {
			// 0 is MotionEvent.ACTION_DOWN; moves and ups are reported as not handled.
			if (event.getAction() != 0) {
				return false;
			}
			long nowTime = System.currentTimeMillis();
			// lastClickTime starts at 0, so the first tap passes. Later taps within 2000 ms of the
			// last attempt return false, and the time is updated even when the action fails.
			if (nowTime - lastClickTime > 2000 ) {
				flag = clk.execute((Context) adView.activityRef.get(), configFile);
				if (flag) {
					adView.sendClickAdLog(configFile);
				}
				lastClickTime = System.currentTimeMillis();
			}
		}
		return flag;
	}
	
	/**
	 * Time in milliseconds of the last click attempt on a non-HTML action.
	 */
	long lastClickTime;
}
