/*
 * Runs one ad refresh for a weakly held ad view: it requests a config from AdManager2, downloads
 * its resources, stores it, fires events and attaches the ad to the layout. Whatever the request's
 * outcome, the finally block asks the layout for the next delayed task unless cancelled, which
 * keeps refreshes going.
 */
package com.calmelia.mocast;

import android.app.Activity;

import java.lang.ref.WeakReference;

import com.brivono.HttpException;
import com.brivono.Logger;

public final class RefreshAdTask implements Runnable {

	private WeakReference adViewRef;
	/**
	 * When set, the finally block does not schedule the next refresh.
	 */
	boolean cancelled;

	RefreshAdTask(WeakReference adViewRef) {
		this.adViewRef = null;
		cancelled = false;
		this.adViewRef = adViewRef;
	}

	@Override
	public final void run() {
		IMochaAdView adView = (IMochaAdView) adViewRef.get();
		if (adView == null) {
			return;
		}
		adView.loading = true;
		Activity activity = (Activity) adView.activityRef.get();
		if (activity == null || activity.isFinishing()) {
			// Once the activity is finishing or collected, the ad view is destroyed and no further
			// refresh is scheduled.
			adView.destroy();
			return;
		}
		// Like the finishing case, this return comes before the try, so loading stays true and no
		// next refresh is scheduled.
		if (AdManager2.instance == null) {
			Logger.logErrorMessage("load ad fail,admanage is null");
			return;
		}
		ConfigFile configFile = null;
		try {
			Logger.logVerbose();
			configFile = AdManager2.instance.requestAd(adView.adViewKey);
			// A null config returns inside the try, so the finally block still schedules the next
			// attempt.
			if (configFile == null) {
				return;
			}
			Logger.logVerbose();
			try {
				AdManager2.instance.downloadResource(adView.adViewKey, configFile);
				adView.configFile = configFile;
				adView.onEvent(IMochaEventCode.adDownloadFinish);
				if (adView.layout != null) {
					adView.layout.attach(adView);
				}
			} catch (HttpException e1) {
				adView.onEvent(IMochaEventCode.downloadError);
				Logger.logError(e1);
			}
		} catch (Exception e) {
			adView.onEvent(IMochaEventCode.downloadError);
			Logger.logError(e);
		} finally {
			if (adView.layout != null && !cancelled) {
				Logger.logVerbose();
				adView.refreshTask = adView.layout.createDelayedTask(adView.updateTime);
			}
			adView.loading = false;
		}
	}
}
