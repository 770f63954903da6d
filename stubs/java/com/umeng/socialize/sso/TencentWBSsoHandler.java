/*
 * Stand-in for the Umeng social share SDK's TencentWBSsoHandler (outside code that no registry serves): the sign-on of
 * Tencent Weibo.
 */
package com.umeng.socialize.sso;

public class TencentWBSsoHandler extends UMSsoHandler {
	@Override
	public int getRequestCode() {
		return 5651;
	}
}
