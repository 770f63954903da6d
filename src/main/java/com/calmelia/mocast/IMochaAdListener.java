/*
 * One callback per ad event, posted through IMochaAdView's handler.
 */
package com.calmelia.mocast;

/**
 * 广告事件回调，在广告视图的 handler 线程（主线程）上调用。
 */
public interface IMochaAdListener {
	void onEvent(IMochaAd ad, IMochaEventCode code);
}
