/*
 * Checks that requests through ConnectionManager record traffic per day, and that the first
 * request on a new day uploads the earlier days to api/trafficStatis. request sends one HTTP
 * request and blocks until either callback fires. The test moves the server's clock between
 * requests, then reads what the server stored and which rows the local database still returns.
 */
package com.lordanix.xqw.net;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.lordanix.xqw.Backend;
import com.lordanix.xqw.db.DatabaseController;
import com.lordanix.xqw.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/** Every request records its traffic; on a new day the earlier days go up to api/trafficStatis. */
@RunWith(RobolectricTestRunner.class)
public class TrafficUploadTest {
	private StubServer server;
	private Context context;

	@Before
	public void setUp() {
		server = Backend.start();
		context = RuntimeEnvironment.getApplication();
	}

	private void request() {
		// An array, so the anonymous callback can set it. Success and failure both end the wait.
		final boolean[] done = new boolean[1];
		AsyncHttpTask task = new AsyncHttpTask(context, new HttpCallback<String>() {
			public String onLoad(byte[] pkg) {
				done[0] = true;
				return null;
			}

			public void onLoadFail() {
				done[0] = true;
			}

			public void onUnLoad(String s) {
			}
		});
		// The body is a save with an empty list. Any request would do here; only the traffic
		// recorded for it matters.
		task.setHttpRequsetInfo(new HttpRequsetInfo(Constants.DOMAIN + "api/trafficStatis",
				"{\"method\":\"save\",\"list\":[]}".getBytes(StandardCharsets.UTF_8)));
		ConnectionManager.getInstance().commitSession(task);
		Backend.waitFor("the request", () -> done[0]);
	}

	@Test
	public void aNewDayUploadsTheDaysBeforeAndMarksThemSubmitted() {
		server.setNow("20300101093000");
		// Two requests on the same day record traffic but upload nothing.
		request();
		request();
		assertNull(uploaded("20300101"));

		server.setNow("20300102080000");
		// The first request after the server's date moves on a day uploads the earlier day.
		request();
		Backend.waitFor("the upload", () -> uploaded("20300101") != null);
		JsonObject day = uploaded("20300101");
		// Some traffic was counted, whether on mobile data or Wi-Fi.
		assertTrue(day.get("gprs_size").getAsLong() + day.get("wifi_size").getAsLong() > 0);

		DatabaseController db = DatabaseController.getInstance(context);
		// Once marked submitted, the earlier day's rows no longer come back from this query for
		// days before the new one.
		Backend.waitFor("the rows marked submitted", () -> db.queryByLessMonth("20300102").isEmpty());
	}

	/**
	 * The day's traffic the server received. Late requests of earlier tests may upload days of their own
	 * meanwhile: the test's days lie after theirs.
	 */
	private JsonObject uploaded(String date) {
		return server.store.find("traffic", "date", date);
	}
}
