/*
 * Stand-in for the Umeng social share SDK's SmsHandler (outside code that no registry serves): the sign-on of
 * text messages.
 */
package com.umeng.socialize.sso;

public class SmsHandler extends UMSsoHandler {
	@Override
	public int getRequestCode() {
		return 5656;
	}
}
