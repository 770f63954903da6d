/*
 * Stand-in for org.hachi.net.www.protocol.http.HachiHttpURLConnection, the traffic-counting connection of an
 * outside HTTP stack that no registry serves. It hands each call on to a java.net.HttpURLConnection and keeps
 * the public counter http.bytesLength: the connection adds the response's status line and headers to it,
 * and the app adds the bodies it writes and reads, then records the sum as traffic.
 */
package org.hachi.net.www.protocol.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class HachiHttpURLConnection extends HttpURLConnection {

	/** The traffic counter of this connection. */
	public static class Http {
		public long bytesLength;
	}

	public final Http http = new Http();
	private final HttpURLConnection conn;
	private boolean headersCounted;

	public HachiHttpURLConnection(HttpURLConnection conn) {
		super(conn.getURL());
		this.conn = conn;
	}

	/** Adds the status line and the header lines of the response, once. */
	private void countHeaders() {
		if (headersCounted)
			return;
		headersCounted = true;
		for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
			for (String value : e.getValue()) {
				http.bytesLength += (e.getKey() == null ? 0 : e.getKey().length() + 2) + value.length() + 2;
			}
		}
		http.bytesLength += 2;
	}

	@Override
	public void connect() throws IOException {
		conn.connect();
	}

	@Override
	public void disconnect() {
		conn.disconnect();
	}

	@Override
	public boolean usingProxy() {
		return conn.usingProxy();
	}

	@Override
	public int getResponseCode() throws IOException {
		int code = conn.getResponseCode();
		countHeaders();
		return code;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		InputStream in = conn.getInputStream();
		countHeaders();
		return in;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return conn.getOutputStream();
	}

	@Override
	public String getHeaderField(String name) {
		return conn.getHeaderField(name);
	}

	@Override
	public int getContentLength() {
		return conn.getContentLength();
	}

	@Override
	public void setRequestMethod(String method) throws java.net.ProtocolException {
		conn.setRequestMethod(method);
	}

	@Override
	public void setRequestProperty(String key, String value) {
		conn.setRequestProperty(key, value);
	}

	@Override
	public void setConnectTimeout(int timeout) {
		conn.setConnectTimeout(timeout);
	}

	@Override
	public void setReadTimeout(int timeout) {
		conn.setReadTimeout(timeout);
	}

	@Override
	public void setDoInput(boolean doinput) {
		conn.setDoInput(doinput);
	}

	@Override
	public void setDoOutput(boolean dooutput) {
		conn.setDoOutput(dooutput);
	}
}
