/*
 * Stand-in for the Umeng social share SDK's UMWXHandler (outside code that no registry serves): the sign-on
 * of WeChat, with the app's WeChat id; setToCircle(true) makes it the one of WeChat Moments.
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
	private final String appId;
	private boolean toCircle;

	public UMWXHandler(Context context, String appId) {
		this.appId = appId;
	}

	public void setToCircle(boolean toCircle) {
		this.toCircle = toCircle;
	}

	@Override
	public int getRequestCode() {
		return toCircle ? 10087 : 10086;
	}
}
