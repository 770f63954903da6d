/*
 * A RelativeLayout that owns one BannerAdWebView and registers itself in AdManager2 under a
 * generated key. The scheduler's tasks and the banner find it by that key without holding it
 * strongly. Requests run on the shared single-thread scheduler, while banner loads, listener
 * callbacks and logo animations go through a main-looper handler. Impression and click tracking
 * start one thread per address. destroy stops refreshing, unregisters the key and releases the
 * banner.
 */
package com.calmelia.mocast;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import com.calmelia.mocast.huawei.SendTrack;

/**
 * The banner ad view a screen adds to its layout. downloadAd() starts the cycle on AdManager2's
 * scheduler: request the config, download the creative, load it into the BannerAdWebView, and
 * (with setRefresh(true)) do it again every updateTime seconds until the activity is gone.
 */
public class IMochaAdView extends RelativeLayout implements IMochaAd {

	/**
	 * Shared by all views: the nth view constructed gets the key "adview" + n, e.g. adview3,
	 * because the counter only grows.
	 */
	private static int viewCount = 0;

	WeakReference activityRef;
	String adViewKey;
	String publisherId;
	/** Passed to the in-app browser as its "adViewKey" extra. */
	String browserExtra;
	ConfigFile configFile;
	boolean useConfigFile = true;
	/** Shown instead of a creative when useConfigFile is off. */
	StringBuffer fallbackHtml = new StringBuffer();
	/** The banner; adWebView and layout are the same BannerAdWebView. */
	AdViewController layout;
	WebView adWebView;
	/** On the main looper: runs the banner loads, the event callbacks and the logo animation. */
	Handler handler;
	ScheduledExecutorService scheduler;
	Future refreshFuture;
	Runnable refreshTask;
	/** Seconds between refreshes; the ad server may change it with each ad. */
	long updateTime = 30;
	boolean autoRefresh;
	boolean loading;
	boolean logoTaskScheduled;
	boolean logoAnimating;
	boolean testMode;
	int[] iconIds;
	IMochaAdListener eventListener;

	public IMochaAdView(Activity activity, HashMap<String, Integer> adSize) {
		super(activity);
		activityRef = new WeakReference(activity);
		// Created lazily by the first view; every view then shares its map and single-thread
		// scheduler, so requests from several views run one after another.
		if (AdManager2.instance == null) {
			AdManager2.instance = new AdManager2();
		}
		viewCount++;
		adViewKey = "adview" + viewCount;
		browserExtra = adViewKey;
		publisherId = ConfigFile.PUBLISHER_ID;
		handler = new AdViewHandler(this);
		scheduler = AdManager2.instance.scheduler;
		// The banner's constructor looks this view up by its key.
		AdManager2.instance.adViewWindows.put(adViewKey, new WeakReference(this));
		BannerAdWebView banner;
		if (adSize == null) {
			banner = new BannerAdWebView(activity, adViewKey);
		} else {
			banner = new BannerAdWebView(activity, adViewKey, adSize);
		}
		adWebView = banner;
		layout = banner;
	}

	public void setIconId(int[] iconIds) {
		this.iconIds = iconIds;
	}

	/**
	 * In test mode the ad server is asked for test ads.
	 */
	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public void setRefresh(boolean refresh) {
		autoRefresh = refresh;
	}

	public void setIMochaAdListener(IMochaAdListener listener) {
		eventListener = listener;
	}

	/**
	 * Requests the first ad now; later ones follow by the refresh schedule.
	 */
	public void downloadAd() {
		// Each call builds a new RefreshAdTask that holds the view only weakly, so a pending task
		// doesn't keep a discarded view alive.
		refreshTask = new RefreshAdTask(new WeakReference(this));
		refreshFuture = scheduler.submit(refreshTask);
	}

	/**
	 * Called by the banner with its container, which this view shows.
	 */
	void updata(RelativeLayout container) {
		addView(container);
	}

	void sendImpressAdLog(ConfigFile configFile) {
		sendLogs(configFile.tracks.impressionUrls);
		if (configFile.huaweiTracks != null) {
			SendTrack.sendTrack(0, configFile.huaweiTracks);
		}
	}

	void sendClickAdLog(ConfigFile configFile) {
		sendLogs(configFile.tracks.clickUrls);
		if (configFile.huaweiTracks != null) {
			SendTrack.sendTrack(1, configFile.huaweiTracks);
		}
	}

	private static void sendLogs(ArrayList urls) {
		for (int i = 0; i < urls.size(); i++) {
			// Each address is trimmed and blank ones are skipped; every ping runs on a new thread,
			// and nothing waits for it.
			String url = ((String) urls.get(i)).trim();
			if (url.length() > 0) {
				new Thread(new PingUrlTask(url)).start();
			}
		}
	}

	void onEvent(IMochaEventCode code) {
		// Without a listener nothing is posted; with one, the call reaches it on the main looper
		// even when onEvent runs on the scheduler thread.
		if (eventListener != null) {
			handler.post(new AdEventRunnable(this, code));
		}
	}

	/**
	 * Stops refreshing, forgets this view and releases the banner (on the main thread).
	 */
	void destroy() {
		autoRefresh = false;
		if (refreshFuture != null) {
			// cancel(false) does not interrupt a request that is already running; the task's
			// cancelled flag is set as well.
			refreshFuture.cancel(false);
		}
		if (refreshTask instanceof RefreshAdTask) {
			((RefreshAdTask) refreshTask).cancelled = true;
		}
		// Once the key is gone, AdManager2.requestAd returns null for this view and
		// downloadResource throws.
		AdManager2.instance.adViewWindows.remove(adViewKey);
		final AdViewController banner = layout;
		layout = null;
		if (banner != null) {
			// The release is posted to the main looper because the banner is a view, and views
			// must be touched on the UI thread; layout is cleared first, so a second destroy
			// releases nothing.
			handler.post(new Runnable() {
				@Override
				public void run() {
					banner.prepare();
				}
			});
		}
	}

	/**
	 * Message 2 enlarges the logo (obj); message 1 shrinks it back, and LogoAnimationListener
	 * restores it when that ends.
	 */
	static final class AdViewHandler extends Handler {
		final IMochaAdView adView;

		AdViewHandler(IMochaAdView adView) {
			super(Looper.getMainLooper());
			this.adView = adView;
		}

		@Override
		public void handleMessage(Message message) {
			ImageView logo = (ImageView) message.obj;
			if (message.what == 2) {
				adView.logoAnimating = true;
				// A pivot of 1.0 relative to itself is the logo's bottom-right corner, so the logo
				// grows up and to the left to twice its size in 500 ms; fillAfter keeps it
				// enlarged.
				Animation expand = new ScaleAnimation(1.0F, 2.0F, 1.0F, 2.0F,
						Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 1.0F);
				expand.setDuration(500);
				expand.setFillAfter(true);
				logo.startAnimation(expand);
			} else if (message.what == 1) {
				// Runs the expansion in reverse, from twice the size back to normal, without
				// fillAfter.
				Animation collapse = new ScaleAnimation(2.0F, 1.0F, 2.0F, 1.0F,
						Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 1.0F);
				collapse.setDuration(500);
				collapse.setAnimationListener(new LogoAnimationListener(adView, logo.getContext(), logo));
				logo.startAnimation(collapse);
			}
		}
	}
}
