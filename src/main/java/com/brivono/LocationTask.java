/*
 * Runnable posted by NetworkHelper.getLocation, after that method creates the static tracker, to
 * refresh the tracker on the handler's thread.
 */
package com.brivono;

/**
 * Refreshes the shared location tracker.
 */
final class LocationTask implements Runnable
{
	final NetworkHelper owner;

	LocationTask(NetworkHelper owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		NetworkHelper.locator.refreshLocation();
	}
}
