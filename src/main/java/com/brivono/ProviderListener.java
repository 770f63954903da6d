/*
 * Receives location updates for one named provider and stores each fix in the tracker's
 * lastLocation. When its provider is disabled, it stops the timeout, unregisters itself, turns
 * fallback off and asks the tracker for the next request.
 */
package com.brivono;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class ProviderListener implements LocationListener {

	final LocationTracker tracker;
	String provider;

	public ProviderListener(LocationTracker gpsTracker, String provider) {
		this.tracker = gpsTracker;
		this.provider = provider;
		LocationTracker.logMessage("init LocationListener " + provider);
		// Construction unregisters the tracker's current listener before this one replaces it in
		// the tracker's listener field.
		gpsTracker.removeUpdates();
	}

	public final void onLocationChanged(Location location) {
		LocationTracker.logMessage("onLocationChanged " + provider);
		LocationTracker.logMessage("lat:" + location.getLatitude() + " long:"
				+ location.getLongitude());
		LocationTracker.logMessage(location.getLongitude() + ","
				+ location.getLatitude());
		if (location != null)
			tracker.lastLocation = location;

	}

	public final void onProviderDisabled(String providerName) {
		LocationTracker.logMessage("GPS 关闭" + providerName);
		tracker.cancelTimer();
		LocationTracker.logMessage("into next request");
		tracker.removeUpdates();
		// With fallback off, requestLocation will not re-register the network provider when GPS is
		// unavailable.
		tracker.fallbackEnabled = false;
		tracker.requestLocation();
	}

	public final void onProviderEnabled(String providerName) {
		LocationTracker.logMessage("GPS启动" + providerName);
	}

	public final void onStatusChanged(String providerName, int status, Bundle extras) {
		LocationTracker.logMessage("onStatusChanged" + providerName + "," + status);
	}
}
