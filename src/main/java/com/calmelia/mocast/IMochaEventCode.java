package com.calmelia.mocast;

/**
 * Events sent to the host through IMochaAdListener.
 */
public enum IMochaEventCode {
	/** The ad config and its creative were downloaded; the banner is being loaded. */
	adDownloadFinish,
	/** The ad request or the creative download failed; the next refresh tries again. */
	downloadError
}
