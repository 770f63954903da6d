/*
 * Stand-in for the Umeng social share SDK's UMQQSsoHandler (outside code that no registry serves): the
 * sign-on of QQ, with the app's QQ id and key and the title of a QQ share.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler extends UMSsoHandler {
	private final String appId;
	private final String appKey;
	private String title;

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public int getRequestCode() {
		return 5658;
	}
}
