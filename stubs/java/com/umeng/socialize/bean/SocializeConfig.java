/*
 * Stand-in for the Umeng social share SDK's SocializeConfig (outside code that no registry serves): the one
 * configuration all share controllers use. It keeps the SSO handlers, found again by the request code of the
 * login activity each one starts, and whether the SDK's own toast is shown.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

public class SocializeConfig {
	private static final SocializeConfig CONFIG = new SocializeConfig();

	private final List<UMSsoHandler> ssoHandlers = new ArrayList<UMSsoHandler>();
	private boolean showToast = true;

	public static SocializeConfig getSocializeConfig() {
		return CONFIG;
	}

	/** A handler with the same request code replaces the one set before. */
	public synchronized void setSsoHandler(UMSsoHandler handler) {
		for (int i = 0; i < ssoHandlers.size(); i++) {
			if (ssoHandlers.get(i).getRequestCode() == handler.getRequestCode()) {
				ssoHandlers.set(i, handler);
				return;
			}
		}
		ssoHandlers.add(handler);
	}

	/** The handler whose login activity was started with this request code, or null. */
	public synchronized UMSsoHandler getSsoHandler(int requestCode) {
		for (UMSsoHandler handler : ssoHandlers) {
			if (handler.getRequestCode() == requestCode) {
				return handler;
			}
		}
		return null;
	}

	public void closeToast() {
		showToast = false;
	}

	public boolean isShowToast() {
		return showToast;
	}
}
