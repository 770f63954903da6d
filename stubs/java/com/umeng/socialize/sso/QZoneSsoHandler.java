/*
 * Stand-in for the Umeng social share SDK's QZoneSsoHandler (outside code that no registry serves): the
 * sign-on of QQ Zone, with the app's QQ id and key.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {
	private final String appId;
	private final String appKey;

	public QZoneSsoHandler(Activity activity, String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
	}

	@Override
	public int getRequestCode() {
		return 5657;
	}
}
