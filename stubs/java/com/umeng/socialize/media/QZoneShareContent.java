/*
 * Stand-in for the Umeng social share SDK's QZoneShareContent (outside code that no registry serves): what is shared on
 * QQ Zone.
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QZoneShareContent extends BaseShareContent {
	@Override
	public SHARE_MEDIA getTargetPlatform() {
		return SHARE_MEDIA.QZONE;
	}
}
