/*
 * Receives an AsyncHttpTask result: the raw body on success, or a failure.
 */
package com.lordanix.xqw.net;

public interface HttpCallback<T> {
	T onLoad(byte[] pkg);
	void onLoadFail();
	void onUnLoad(T t);
}
