/*
 * Stand-in for org.hachi.net.URL, the traffic-counting URL of an outside HTTP stack that no registry serves.
 * It hands on to java.net.URL; its connections are HachiHttpURLConnection, which count the bytes moved. As a
 * device's HTTP stack does, it sends the characters a URL can't carry as they are (other scripts, spaces) encoded.
 */
package org.hachi.net;

import org.hachi.net.www.protocol.http.HachiHttpURLConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public final class URL {
	private final java.net.URL url;

	public URL(String spec) throws MalformedURLException {
		StringBuilder encoded = new StringBuilder();
		for (byte b : spec.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if (c <= 0x20 || c >= 0x7f)
				encoded.append('%').append(String.format("%02X", c));
			else
				encoded.append((char) c);
		}
		url = new java.net.URL(encoded.toString());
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
