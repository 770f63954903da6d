/*
 * Stand-in for the Umeng social share SDK's SHARE_MEDIA (outside code that no registry serves): the platforms
 * the app offers for sharing.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, TENCENT, SINA, SMS
}
