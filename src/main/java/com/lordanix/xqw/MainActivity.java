/*
 * Splash screen: it shows the last cached launch ad and asks AdManager for fresh ads, then opens
 * NewMainActivity once the ads have answered and at least SPLASH_TIME has passed. The openMain
 * runnable is the only way to open the main screen; the delayed post and an ad tap both go through
 * it, and mainOpened keeps it to one launch. After that the splash stays underneath and its
 * receiver keeps working: it updates the survey badge on NewMainActivity.instance or closes both
 * screens for a forced upgrade. When the user comes back to it, onResume finishes it.
 */
package com.lordanix.xqw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lordanix.xqw.common.XqwApp;
import com.lordanix.xqw.service.MessageService;
import com.lordanix.xqw.service.PushLatestSurveyService;
import com.lordanix.xqw.utils.AdManager;
import com.lordanix.xqw.utils.AdOnclickSum;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 启动页：请求广告，显示上次缓存的启动广告，收到广告回应且停留片刻后打开主界面 NewMainActivity。
 * 它留在主界面下面，接收两个广播：有新调研时在调研标签上显示“新”，强制升级时关闭应用
 */
public class MainActivity extends BaseActivity {

	public static MainActivity instance = null;

	/** 有新调研（PushLatestSurveyService 置为 true，打开调研标签后清掉） */
	public static boolean NEW_SURVEY_FLAG = false;

	/**
	 * Both actions share one IntentFilter and one receiver; onReceive tells them apart by
	 * comparing against these same strings.
	 */
	private static final String SURVEY_COUNT_RECEIVER = "com.lordanix.xqw.MainActivity.SURVEY_COUNT_RECEIVER";
	private static final String UPDATE = "com.lordanix.xqw.MainActivity.UPDATE";

	/** 启动页至少停留的时间 */
	private static final long SPLASH_TIME = 2000;

	/**
	 * Holds the delayed openMain post so it can be cancelled, both by an ad tap (which opens the
	 * main screen at once) and by onDestroy.
	 */
	private Handler handler = new Handler();
	/**
	 * Uptime in milliseconds at creation; the ad callback measures the elapsed splash time from
	 * it.
	 */
	private long startTime;
	/** 主界面已经打开：再回到启动页说明主界面关了，启动页也结束 */
	private boolean mainOpened = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		instance = this;
		startTime = SystemClock.uptimeMillis();

		showSplashAd();

		IntentFilter filter = new IntentFilter();
		filter.addAction(SURVEY_COUNT_RECEIVER);
		filter.addAction(UPDATE);
		// Registered here and unregistered only in onDestroy, so broadcasts keep arriving while
		// the splash sits under the main screen.
		registerReceiver(receiver, filter);

		// 广告回来以后再进主界面，推荐页的轮播要用它
		AdManager.getInstance(this).requestAds(new AdManager.OnRequestAdCallback() {

			@Override
			public void onResult() {
				// Remaining splash time: if ads answer after 500 ms, wait = 2000 - 500 = 1500 ms;
				// if they answer after 3000 ms, wait is -1000 and the post runs at once.
				long wait = SPLASH_TIME - (SystemClock.uptimeMillis() - startTime);
				handler.postDelayed(openMain, wait > 0 ? wait : 0);
			}
		});
		XqwApp.getInstance().splashFlag = true;

		// 服务在这里启动（消息与服务部分），版本检查由主界面启动，升级提示显示在主界面上
		if (PreferenceUtil.getValue(this, "SZXQWConfig", getText(R.string._msg_push_flag).toString(), true)) {
			startService(new Intent(this, MessageService.class));
		}
		startService(new Intent(this, PushLatestSurveyService.class));
	}

	/**
	 * 上次请求保存的启动广告图（_path）存在时显示它
	 */
	private void showSplashAd() {
		String path = PreferenceUtil.getValue(this, "SZXQWConfig",
				getString(R.string._path), "");
		// No ad image was saved by an earlier request, so the image view is left as the layout
		// defines it.
		if (TextUtils.isEmpty(path)) {
			return;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// decodeFile gives null when the file is missing or can't be decoded; in that case the
		// stale path is ignored and nothing is shown.
		if (bitmap != null) {
			ImageView img = (ImageView) findViewById(R.id.img);
			img.setImageBitmap(bitmap);
			img.setVisibility(View.VISIBLE);
		}
	}

	private Runnable openMain = new Runnable() {

		@Override
		public void run() {
			// Both the delayed post and an ad tap can reach this point; the flag makes sure the
			// main screen is opened once, and nothing opens after the splash has started
			// finishing.
			if (mainOpened || isFinishing()) {
				return;
			}
			mainOpened = true;
			goActivity(null, MainActivity.this, NewMainActivity.class);
		}
	};

	/**
	 * 点击启动广告：先进主界面，再在其上打开广告（_openType 为 "1" 用浏览器，否则用应用内网页）
	 */
	public void onSplashAdClicked(View v) {
		String url = PreferenceUtil.getValue(this, "SZXQWConfig", getString(R.string._url), "");
		if (TextUtils.isEmpty(url)) {
			return;
		}
		String id = PreferenceUtil.getValue(this, "SZXQWConfig", getString(R.string._id), "");
		// The pending post is removed and the main screen is opened first, so the ad screen
		// started below stacks on top of it and Back from the ad lands on the main screen.
		handler.removeCallbacks(openMain);
		openMain.run();
		// Both branches record the click with operType "2": the browser branch does it here, the
		// in-app branch through MyWebView's own saveAccount call when it opens.
		if ("1".equals(PreferenceUtil.getValue(this, "SZXQWConfig", getString(R.string._openType), ""))) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			AdOnclickSum.getInstance().saveAccount(this, url, "2", id);
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("type", 0);
			bundle.putString("url", url);
			bundle.putString("operType", "2");
			bundle.putString("id", id);
			bundle.putString("title", PreferenceUtil.getValue(this, "SZXQWConfig", getString(R.string._title), ""));
			bundle.putString("desc", PreferenceUtil.getValue(this, "SZXQWConfig", getString(R.string._desc), ""));
			bundle.putString("shareType", PreferenceUtil.getValue(this, "SZXQWConfig", getString(R.string._sharetype), ""));
			bundle.putString("shareAdd", PreferenceUtil.getValue(this, "SZXQWConfig", getString(R.string._shareUrl), ""));
			goActivity(bundle, this, MyWebView.class);
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (SURVEY_COUNT_RECEIVER.equals(intent.getAction())) {
				// 有新调研：调研标签显示“新”
				if (NewMainActivity.instance != null) {
					// The badge is set only if the main screen exists; when it is created later,
					// NewMainActivity reads NEW_SURVEY_FLAG instead.
					NewMainActivity.instance.findViewById(R.id.tab_survey_new)
							.setVisibility(View.VISIBLE);
				}
			} else if (UPDATE.equals(intent.getAction())) {
				// 强制升级：下载新版本期间关闭应用
				if (NewMainActivity.instance != null) {
					NewMainActivity.instance.finish();
				}
				// The splash is finished too, because otherwise it would resume and stay open once
				// the main screen is gone.
				finish();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// mainOpened is true only after the main screen was started, so coming back here means the
		// main screen was closed, and the splash ends as well.
		if (mainOpened) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(openMain);
		// This pairs with the registration in onCreate; the delayed post is removed just above so
		// openMain can't fire after destruction.
		unregisterReceiver(receiver);
	}
}
