/*
 * Gets a device location from Android's LocationManager, preferring GPS and falling back to the
 * network provider, and keeps the latest fix in lastLocation for getLocation. refreshLocation
 * cancels the pending timeout, unregisters the current listener, registers a network listener and
 * arms a 10-second timeout. When that timeout fires, TimeoutScheduler posts TimeoutCallback to the
 * handler, which sets fallbackEnabled and calls requestLocation. If the current listener is the
 * network one, requestLocation switches to GPS when it is enabled, otherwise re-requests network,
 * and then arms another timeout. Each new ProviderListener unregisters the listener it replaces
 * through removeUpdates.
 */
package com.brivono;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 调用GPS获取经纬度信息
 */
public final class LocationTracker {
	private Context context = null;
	private boolean busy = false;
	private LocationManager locationManager;
	private ProviderListener listener;
	private ScheduledExecutorService scheduler;
	/**
	 * timeoutTask is the pending timeout from startTimer that cancelTimer stops; cellTimeoutTask
	 * is only cancelled and cleared by removeUpdates for a "cell" listener.
	 */
	private ScheduledFuture timeoutTask, cellTimeoutTask;
	/**
	 * Timeout callbacks are posted here, so requestLocation runs on this handler's thread rather
	 * than on the scheduler thread.
	 */
	Handler handler;
	double latitude = 0.0;
	double longitude = 0.0;
	Location lastLocation;
	/**
	 * When GPS is off, this decides whether requestLocation falls back to network; a timeout sets
	 * it true and a disabled provider sets it false.
	 */
	boolean fallbackEnabled = true;
	/**
	 * Static, so the 30-second throttle in refreshLocation is shared by every instance in the
	 * process.
	 */
	private static long lastRequestTime = 0;

	public LocationTracker(final Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	private void startTimer(ProviderListener provider) {
		if (scheduler == null) {
			// A single-thread scheduler is created lazily on the first timer and reused
			// afterwards.
			scheduler = Executors.newScheduledThreadPool(1);
		}
		logMessage("startTimer runnable " + provider.provider);
		// The new future replaces timeoutTask, so cancelTimer can only stop the most recent timer.
		timeoutTask = scheduler.schedule(new TimeoutScheduler(this, provider),
				10, TimeUnit.SECONDS);
	}

	static void logMessage(String msg) {
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		Log.i("HDT Mobile", "UserLocation:getLocation time=" + date.getHours()
				+ ":" + date.getMinutes() + ":" + date.getSeconds() + " " + msg + "\n");
	}

	synchronized final void requestLocation() {
		Log.i("HDT Mobile", "nextRequestLocation" + listener.provider);
		// Requires listener to be set already, as refreshLocation does; the loop body runs once
		// and uses break to pick GPS, network fallback, or nothing.
		if (!busy && listener.provider.equals("network")) {
			Log.i("HDT Mobile", "aaron:requestGPSLocation");
			do {
				try {
					if (isGpsEnabled()) {
						listener = new ProviderListener(this, "gps");
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 0, 0.0F,
								listener);
						// Seeds lastLocation with the cached GPS fix, which may be null if the
						// device has none.
						lastLocation = locationManager
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						break;
					}

					Log.i("HDT Mobile", "aaron:nextFlags = " + fallbackEnabled);
					if (fallbackEnabled) {
						requestNetworkLocation();
						break;
					}

					break;
				} catch (Exception ex) {
					// An exception from the provider calls ends the choice, but the timer below
					// still starts.
					break;
				}
			} while (true);

			// Arms a timeout for whichever listener is now current; once GPS is current, a later
			// requestLocation does nothing because the provider is no longer "network".
			startTimer(listener);
		}
	}

	private void requestNetworkLocation() {
		Log.i("HDT Mobile", "aaron:requestNetworkLocation");
		if (locationManager == null)
			locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);

		listener = new ProviderListener(this, "network");
		try {
			// Asks for network updates at most every 1000 ms with no minimum distance; a
			// registration failure is ignored and leaves the new listener assigned but
			// unregistered.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0.0F, listener);
		} catch (Exception e) {
		}

	}

	final boolean cancelTimer() {
		logMessage("cancelTimer ");
		if (timeoutTask != null)
			return timeoutTask.cancel(true);
		return false;
	}

	private boolean isGpsEnabled() {
		try {
			if (locationManager == null)
				locationManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);

			return locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {

		}
		return false;
	}

	public final void refreshLocation() {
		// The first call always proceeds because lastRequestTime starts at 0; a call 20 s after
		// the last accepted one does nothing, while one at 30 s or later proceeds.
		if ((System.currentTimeMillis() - lastRequestTime) >= 30 * 1000) {
			lastRequestTime = System.currentTimeMillis();
			cancelTimer();
			removeUpdates();
			requestNetworkLocation();
			startTimer(listener);
		}
	}

	public final void removeUpdates() {
		if (listener != null) {
			if (listener.provider.equals("cell")) {
				logMessage("removeUpdates " + listener.provider);
				if (cellTimeoutTask != null) {
					cellTimeoutTask.cancel(true);
					cellTimeoutTask = null;
				}
			} else {
				logMessage("removeUpdates " + listener.provider);
				// Relies on locationManager having been fetched, which happens before any non-cell
				// listener is registered.
				locationManager.removeUpdates(listener);
			}
		}
	}

	public final Location getLocation() {
		return lastLocation;
	}
}
