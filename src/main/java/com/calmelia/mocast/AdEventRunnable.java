/*
 * Delivers one event code to the ad view's listener when run, so the callback can be posted.
 */
package com.calmelia.mocast;

final class AdEventRunnable implements Runnable {

	IMochaAdView adView;
	IMochaEventCode eventCode;

	AdEventRunnable(IMochaAdView adView, IMochaEventCode eventCode) {
		this.adView = adView;
		this.eventCode = eventCode;
	}

	@Override
	public final void run() {
		adView.eventListener.onEvent(adView, eventCode);
	}
}
