/*
 * Stand-in for the Umeng social share SDK's SinaSsoHandler (outside code that no registry serves): the sign-on of
 * Sina Weibo.
 */
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
	@Override
	public int getRequestCode() {
		return 5650;
	}
}
