/*
 * Button callback with a no-argument form and a form that takes an arbitrary object.
 */
package com.lordanix.xqw.common;

public interface ClickInterface {
	public abstract void clickCallback();
	public abstract void clickCallback(Object object);
}
