/*
 * Stand-in for the Umeng social share SDK's SmsShareContent (outside code that no registry serves): what is
 * shared by text message.
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SmsShareContent extends BaseShareContent {
	@Override
	public SHARE_MEDIA getTargetPlatform() {
		return SHARE_MEDIA.SMS;
	}

	public void setShareImage(UMImage image) {
		setShareMedia(image);
	}
}
