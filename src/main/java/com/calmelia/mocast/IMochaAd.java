package com.calmelia.mocast;

/**
 * An ad shown by the SDK; listeners are told which ad an event belongs to.
 */
public interface IMochaAd {
}
