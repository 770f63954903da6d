/*
 * Cache owned by one SystemUtil: the identifier strings start null, and both screen sides start at
 * -1 until first measured.
 */
package com.brivono;

/**
 * Device values that SystemUtil measures or reads once and keeps.
 */
final class Helper
{
	final SystemUtil owner;
	String macAddress;
	String imei;
	String uniqueId;
	/** -1 until the screen has been measured; then the short side. */
	int screenWidth = -1;
	/** The long side, measured together with screenWidth. */
	int screenHeight = -1;

	Helper(SystemUtil owner)
	{
		this.owner = owner;
	}
}
