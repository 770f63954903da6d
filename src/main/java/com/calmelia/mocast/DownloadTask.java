/*
 * Mutable record of one download's status code, percent done, source address and destination path.
 */
package com.calmelia.mocast;

/**
 * The state of a download, handed to FileDownloader's observers.
 */
final class DownloadTask {
	/** 0 downloading, 2 done, 3 cancelled, 4 failed. */
	int status;
	/** Percent done, 0 to 100. */
	float progress;
	String url;
	String filePath;
}
