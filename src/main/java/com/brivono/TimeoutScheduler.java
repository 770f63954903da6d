/*
 * Fires on the scheduler thread when the 10-second timeout ends and hands the work to the
 * tracker's handler thread.
 */
package com.brivono;

final class TimeoutScheduler implements Runnable {

	private final ProviderListener listener;
	final LocationTracker tracker;

	TimeoutScheduler(LocationTracker tracker, ProviderListener listener) {
		this.tracker = tracker;
		this.listener = listener;
	}

	public final void run() {
		tracker.handler.post(new TimeoutCallback(this, listener));
	}
}
