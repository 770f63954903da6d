package com.calmelia.mocast;

/**
 * One photo share: the image file to upload, the address it is uploaded to, and the share page
 * that is opened with the uploaded image's id.
 */
final class ShareRequest {
	/** Path of the image file on this device. */
	String imageUrl;
	/** The share page's address; "?imochaimg=<id>" is appended once the upload succeeds. */
	String shareText;
	/** The upload address. */
	String submitText;
}
