/*
 * Stand-in for the Umeng social share SDK's UMSsoHandler (outside code that no registry serves): the single
 * sign-on of one platform. On a device it starts the platform's login activity with its own request code and
 * gets the result back through authorizeCallBack; no platform app exists here, so no login is ever started
 * and authorizeCallBack has nothing to finish.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {

	/** The request code of the login activity this handler starts. */
	public abstract int getRequestCode();

	/** Registers this handler in the SDK's configuration. */
	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().setSsoHandler(this);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
