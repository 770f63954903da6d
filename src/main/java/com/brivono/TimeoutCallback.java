/*
 * Runs on the tracker's handler when a provider's timeout expires, turning network fallback back
 * on and asking the tracker to move to the next provider.
 */
package com.brivono;

final class TimeoutCallback implements Runnable {

	final TimeoutScheduler scheduler;
	private final ProviderListener listener;

	TimeoutCallback(TimeoutScheduler scheduler, ProviderListener listener) {
		this.scheduler = scheduler;
		this.listener = listener;
	}

	public final void run() {
		LocationTracker.logMessage(listener.provider + " timeout,into next request");
		scheduler.tracker.fallbackEnabled = true;
		scheduler.tracker.requestLocation();
	}
}
