/*
 * Stand-in for org.hachi.net.URL, the traffic-counting URL of an outside HTTP stack that no registry serves.
 * It hands on to java.net.URL; its connections are HachiHttpURLConnection, which count the bytes moved. Characters
 * that may not stand in a URL as they are (Chinese text, spaces) are sent percent-encoded in UTF-8, as Android's
 * HTTP stack sends them.
 */
package org.hachi.net;

import org.hachi.net.www.protocol.http.HachiHttpURLConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URLConnection;

public final class URL {
	private final java.net.URL url;

	public URL(String spec) throws MalformedURLException {
		url = new java.net.URL(encode(spec));
	}

	private static String encode(String spec) {
		StringBuilder out = new StringBuilder();
		for (byte b : spec.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
			out.append(b > 32 ? String.valueOf((char) b) : String.format("%%%02X", b & 0xff));
		}
		return out.toString();
	}

	public URLConnection openConnection() throws IOException {
		return new HachiHttpURLConnection((HttpURLConnection) url.openConnection());
	}

	public URLConnection openConnection(Proxy proxy) throws IOException {
		return new HachiHttpURLConnection((HttpURLConnection) url.openConnection(proxy));
	}

	@Override
	public String toString() {
		return url.toString();
	}
}
