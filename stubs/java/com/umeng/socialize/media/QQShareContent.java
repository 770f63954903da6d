/*
 * Stand-in for the Umeng social share SDK's QQShareContent (outside code that no registry serves): what is shared on
 * QQ friends.
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QQShareContent extends BaseShareContent {
	@Override
	public SHARE_MEDIA getTargetPlatform() {
		return SHARE_MEDIA.QQ;
	}
}
