package com.calmelia.mocast;

/**
 * What an ad view drives its banner through: load the current config, schedule the next refresh,
 * and release the banner.
 */
interface AdViewController {

	/**
	 * Schedules a refresh after delay seconds; returns the task, or null when none was scheduled.
	 */
	Runnable createDelayedTask(long delay);

	/**
	 * Releases the banner and its container.
	 */
	void prepare();

	/**
	 * Loads adView's current config into the banner, on adView's handler thread.
	 */
	void attach(IMochaAdView adView);
}
