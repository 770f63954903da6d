/*
 * Runs MessageService against the StubServer with user 1001 signed in and checks the notifications
 * it posts. Its private poll thread is reached through reflection. The tests set the time zone so
 * the local clock reads a chosen hour, wait until the thread sleeps between polls, and interrupt
 * it to make the next poll happen at once. replaceEndpoint and restoreEndpoints are shared with
 * other test classes. They swap a server endpoint for a wrapper and put the original back, and
 * since the originals live in a static map, every user must restore them afterwards.
 */
package com.lordanix.xqw.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.lordanix.xqw.Backend;
import com.lordanix.xqw.InvestigationStartActivity;
import com.lordanix.xqw.controll.sys.MessageListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

/** Push polling: api/ipush's new surveys and messages become notifications, each once. */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
	/**
	 * Holds the original endpoint for each replaced path, kept across repeated wraps until
	 * restoreEndpoints.
	 */
	private static final Map<String, StubServer.Endpoint> replaced = new HashMap<>();
	/**
	 * The default zone at construction, restored after localHour has changed it.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private StubServer server;
	private ServiceController<MessageService> controller;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		server = Backend.start();
		server.setNow("20261212100000");
		Backend.signIn(server, "1001");
		notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Destroys the service, then interrupts its poll thread to wake it from any sleep it
			// is in.
			controller.destroy();
			thread(controller.get(), "messageThread").interrupt();
		}
		TimeZone.setDefault(zone);
		restoreEndpoints(server);
	}

	@Test
	public void aNewSurveyAndANewMessageAreNotifiedOnceEach() {
		localHour(12);
		controller = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		// The survey's notification gets id 1001.
		Backend.waitFor("the survey's notification", () -> notifications.size() == 1);
		Notification survey = notifications.getNotification(1001);
		assertEquals("观影习惯调查", title(survey));
		Intent open = shadowOf(survey.contentIntent).getSavedIntent();
		assertEquals(InvestigationStartActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("115", open.getStringExtra("id"));

		// the next poll: a message sent today is new, survey 115 was notified already
		Thread poller = thread(controller.get(), "messageThread");
		// The message is added while the thread sleeps, which keeps it out of the poll already
		// made. The interrupt then starts the next poll.
		waitSleeping(poller);
		JsonObject message = new JsonObject();
		message.addProperty("userId", "1001");
		message.addProperty("title", "积分到账");
		message.addProperty("desc", "您的50积分已到账");
		// Ten minutes before the server's clock on the same day, so it counts as new.
		message.addProperty("time", "20261212095000");
		String id = server.store.add("messages", message).get("id").getAsString();
		poller.interrupt();
		// the host keeps each posted Notification by reference and the service reuses one, so all show the latest
		Backend.waitFor("the message's notification", () -> notifications.getNotification(1002) != null
				&& "积分到账".equals(title(notifications.getNotification(1002))));
		// Still two notifications: survey 115 is not notified again.
		assertEquals(2, notifications.size());
		open = shadowOf(notifications.getNotification(1002).contentIntent).getSavedIntent();
		assertEquals(MessageListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(id, open.getStringExtra("id"));
	}

	@Test
	public void nightHoursAskNothingAndAFailedPollKeepsTheThreadPolling() {
		AtomicInteger asked = new AtomicInteger();
		boolean[] failing = { true };
		replaceEndpoint(server, "api/ipush", original -> request -> {
			asked.incrementAndGet();
			// While failing is set, every call gets a 500 with a one-byte body, and the real
			// handler is skipped.
			return failing[0] ? new StubServer.Response(500, "text/plain", new byte[] { 'x' }) : original.handle(request);
		});
		// Hour 3 falls in the quiet hours, so the first round sends nothing before sleeping.
		localHour(3);
		controller = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		Thread poller = thread(controller.get(), "messageThread");
		waitSleeping(poller);
		assertEquals(0, asked.get());

		localHour(12);
		poller.interrupt();
		// Waits for two calls to the failing endpoint after the wake-up.
		Backend.waitFor("the failed poll", () -> asked.get() == 2);
		waitSleeping(poller);
		// The failure did not end the thread; it is asleep again, waiting for the next round.
		assertTrue(poller.isAlive());
		assertEquals(0, notifications.size());

		failing[0] = false;
		poller.interrupt();
		Backend.waitFor("the survey's notification", () -> notifications.size() == 1);
		assertEquals("观影习惯调查", title(notifications.getNotification(1001)));
	}

	static String title(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/** Sets the default time zone so that the machine's clock reads the given hour (the service's quiet hours). */
	static void localHour(int hour) {
		// The offset between the wanted hour and the current UTC hour is folded into the range
		// GMT-12 to GMT+14. For example, UTC hour 20 and wanted hour 3 give -17, which folds to
		// +7, so GMT+07:00 reads 3 o'clock.
		int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		offset = offset > 14 ? offset - 24 : offset < -12 ? offset + 24 : offset;
		// %+03d keeps the sign and two digits, as in GMT-05:00.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
	}

	static Thread thread(Object service, String field) {
		try {
			// Reads the service's private Thread field. A missing field fails the test with an
			// AssertionError.
			Field f = service.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return (Thread) f.get(service);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the poll thread sleeps between polls. */
	static void waitSleeping(Thread poller) {
		// TIMED_WAITING is taken as the sleep between polls, so an interrupt now wakes the thread
		// between rounds.
		Backend.waitFor("the poll thread's sleep", () -> poller.getState() == Thread.State.TIMED_WAITING);
	}

	/** Puts a wrapper in place of one of the stand-in server's endpoints, until restoreEndpoints. */
	public static void replaceEndpoint(StubServer server, String path,
			java.util.function.Function<StubServer.Endpoint, StubServer.Endpoint> wrap) {
		Map<String, StubServer.Endpoint> endpoints = endpoints(server);
		// putIfAbsent keeps the first original, so a second replacement of the same path wraps the
		// real endpoint, not the earlier wrapper.
		replaced.putIfAbsent(path, endpoints.get(path));
		endpoints.put(path, wrap.apply(replaced.get(path)));
	}

	public static void restoreEndpoints(StubServer server) {
		// Puts every saved original back into the live map and forgets them, so a second call does
		// nothing.
		endpoints(server).putAll(replaced);
		replaced.clear();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, StubServer.Endpoint> endpoints(StubServer server) {
		try {
			// Works on the server's own private endpoints map, so a change applies at once to
			// later requests.
			Field f = StubServer.class.getDeclaredField("endpoints");
			f.setAccessible(true);
			return (Map<String, StubServer.Endpoint>) f.get(server);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
