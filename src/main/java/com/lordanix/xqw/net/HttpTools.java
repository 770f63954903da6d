/*
 * Opens an HTTP GET and returns the live response stream and its length. The request goes through
 * a proxy when Network.isNetworkCmWap was set by an earlier check.
 */
package com.lordanix.xqw.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * 简单的 GET 请求
 */
public class HttpTools {

	/**
	 * 响应体和它的长度
	 */
	public static class MetaData {
		public InputStream input;
		public long length;
	}

	/**
	 * GET url，返回响应流和长度（Content-Length，未知时为 -1）。CMWAP 时走代理。
	 * 非 200 时抛 IOException。
	 */
	public static MetaData get(String url) throws IOException {
		HttpURLConnection conn;
		// This reads the static flag as last set by Network.checkNetworkCmWap; if no check ran it
		// stays false.
		if (Network.isNetworkCmWap) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.172", 80));
			conn = (HttpURLConnection) new URL(url).openConnection(proxy);
		} else {
			conn = (HttpURLConnection) new URL(url).openConnection();
		}
		conn.setConnectTimeout(60000);
		conn.setReadTimeout(60000);
		conn.setRequestMethod("GET");
		// getResponseCode sends the request and waits, up to the 60-second timeouts, for the
		// status line.
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			// A non-200 status gives no stream; the connection is closed before throwing.
			conn.disconnect();
			throw new IOException("HTTP " + code + ": " + url);
		}
		MetaData md = new MetaData();
		// The caller owns this stream and must close it when done.
		md.input = conn.getInputStream();
		// getContentLength returns -1 when the server sends no length.
		md.length = conn.getContentLength();
		return md;
	}
}
