/*
 * Runnable that sends one HTTP GET to the URL it was built with and ignores the response, logging
 * the status code when SendTrack.debugEnabled is set.
 */
package com.calmelia.mocast.huawei;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class TrackRequest
        implements Runnable {

    private String url;

    public TrackRequest(String url) {
        this.url = url;
    }

    @Override
    public final void run() {
        // Each run builds its own client, so queued requests share no connection state.
        HttpClient httpClient = new DefaultHttpClient();
        // HttpGet is built before the try, so a malformed URL throws out of run() instead of
        // reaching the handlers below.
        HttpGet httpGet = new HttpGet(url);

        try {
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();

            if (SendTrack.debugEnabled) {
                Log.d("SendTrack", "sendTrack Runnable url=" + url + ", statusCode=" + statusCode);
            }

        } catch (ClientProtocolException e) {
            // Protocol and I/O failures are only logged; the URL is not retried.
            if (SendTrack.debugEnabled) {
                Log.e("SendTrack", "sendTrack Runnable url=" + url + ", ClientProtocolException happen");
            }
        } catch (IOException e) {
            if (SendTrack.debugEnabled) {
                Log.e("SendTrack", "sendTrack Runnable url=" + url + ", IOException happen");
            }
        }
    }
}
