/*
 * Stand-in for the Umeng social share SDK's BaseShareContent (outside code that no registry serves): the text,
 * link, title and picture shared on one platform.
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class BaseShareContent {
	private String shareContent;
	private String targetUrl;
	private String title;
	private UMImage shareMedia;

	/** The platform this content is shared on. */
	public abstract SHARE_MEDIA getTargetPlatform();

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShareMedia(UMImage image) {
		this.shareMedia = image;
	}

	public String getShareContent() {
		return shareContent;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public String getTitle() {
		return title;
	}

	public UMImage getShareMedia() {
		return shareMedia;
	}
}
