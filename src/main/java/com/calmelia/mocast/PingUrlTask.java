package com.calmelia.mocast;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import com.brivono.Logger;

/**
 * A one-off GET whose response is not used. The body is never read, and I/O errors are
 * logged, not rethrown.
 */
final class PingUrlTask implements Runnable {

	private String url;

	public PingUrlTask(String url) {
		this.url = url;
	}

	@Override
	public final void run() {
		HttpClient client = new DefaultHttpClient();
		// A malformed url makes the HttpGet constructor throw before the try.
		HttpGet request = new HttpGet(url);
		try {
			HttpResponse response = client.execute(request);
			Logger.logVerbose();
		} catch (ClientProtocolException e) {
			Logger.logError(e);
		} catch (IOException e) {
			Logger.logError(e);
		}
	}
}
