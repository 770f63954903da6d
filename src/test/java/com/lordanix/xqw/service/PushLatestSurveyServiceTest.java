/*
 * Tests that PushLatestSurveyService, which MainActivity starts right after MessageService, counts
 * the surveys newer than the id saved in investigation.txt and then sets
 * MainActivity.NEW_SURVEY_FLAG. That flag shows the new-survey mark on NewMainActivity's survey
 * tab. Each test runs against a StubServer from Backend.start, signed in as user "1001". The new
 * survey is made by copying survey 115 in the server's store under id 116. stop() destroys the
 * service and interrupts its "pushThread", so a poll left over from one test does not set the
 * static flag in the next.
 */
package com.lordanix.xqw.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.lordanix.xqw.Backend;
import com.lordanix.xqw.MainActivity;
import com.lordanix.xqw.Host;
import com.lordanix.xqw.NewMainActivity;
import com.lordanix.xqw.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

/** The new-survey count: api/newSubject?method=count above the id in investigation.txt marks the survey tab. */
@RunWith(RobolectricTestRunner.class)
public class PushLatestSurveyServiceTest {
	private StubServer server;
	private Application app;
	/**
	 * The service under test, or null when none is running; stop() checks for null, so tearDown
	 * also works after a test that never started one.
	 */
	private ServiceController<PushLatestSurveyService> controller;

	@Before
	public void setUp() {
		server = Backend.start();
		Backend.signIn(server, "1001");
		app = RuntimeEnvironment.getApplication();
		// NEW_SURVEY_FLAG is static and outlives each test, so a true left over from an earlier
		// test would let the checks below pass without a new survey.
		MainActivity.NEW_SURVEY_FLAG = false;
	}

	@After
	public void tearDown() {
		stop();
		MainActivity.NEW_SURVEY_FLAG = false;
	}

	@Test
	public void theStartStartsTheCountAndANewSurveyMarksTheSurveyTab() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// MainActivity starts MessageService first and the count second, and getNextStartedService
		// takes them in that order, so the second intent taken is the count's.
		assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent count = shadowOf(app).getNextStartedService();
		assertEquals(PushLatestSurveyService.class.getName(), count.getComponent().getClassName());
		Host.allowHostedPages();
		NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		View mark = home.findViewById(R.id.tab_survey_new);
		// The mark starts hidden, so turning visible later can only come from the count below.
		assertEquals(View.GONE, mark.getVisibility());
		// the survey tab keeps the newest survey it listed; a survey published after that is new
		Backend.waitFor("the survey tab's newest id", () -> "115".equals(read("investigation.txt")));
		// deepCopy leaves the stored survey 115 unchanged when the copy's id is set to 116, which
		// puts exactly one survey above the saved id.
		JsonObject survey = server.store.find("subjects", "id", "115").deepCopy();
		survey.addProperty("id", "116");
		server.store.list("subjects").add(survey);

		// The service is built from the very intent MainActivity sent, so it runs with whatever
		// that start carried; startCommand(0, 1) delivers it with no flags and start id 1.
		controller = Robolectric.buildService(PushLatestSurveyService.class, count).create().startCommand(0, 1);
		Backend.waitFor("the survey tab's new mark", () -> mark.getVisibility() == View.VISIBLE);
		assertTrue(MainActivity.NEW_SURVEY_FLAG);
	}

	@Test
	public void onlySurveysAboveTheSavedIdCount() throws Exception {
		// With 115 saved, no stored survey is above the saved id, so the first run must leave the
		// flag false.
		new FileService(app).writeDateFile("investigation.txt", "115".getBytes());
		start();
		// The flag is checked only once the service's pushThread is sleeping between polls, so a
		// count has had its chance to run before the false is asserted.
		MessageServiceTest.waitSleeping(MessageServiceTest.thread(controller.get(), "pushThread"));
		assertFalse(MainActivity.NEW_SURVEY_FLAG);
		// The first service is stopped before the second starts, so only one pushThread is polling
		// when survey 116 is added.
		stop();

		JsonObject survey = server.store.find("subjects", "id", "115").deepCopy();
		survey.addProperty("id", "116");
		server.store.list("subjects").add(survey);
		// A fresh service reads the saved 115 again and now finds 116 above it, which sets the
		// flag.
		start();
		Backend.waitFor("the flag", () -> MainActivity.NEW_SURVEY_FLAG);
	}

	/**
	 * Returns null on any failure, such as the file not being written yet; "115".equals(null) is
	 * false, so the waitFor above keeps polling instead of throwing.
	 */
	private String read(String file) {
		try {
			return new FileService(app).readDateFile(file);
		} catch (Exception e) {
			return null;
		}
	}

	private void start() {
		controller = Robolectric.buildService(PushLatestSurveyService.class).create().startCommand(0, 1);
	}

	private void stop() {
		if (controller != null) {
			controller.destroy();
			// controller.get() still returns the destroyed service, which the thread lookup needs.
			// Interrupting pushThread wakes it from its sleep, so it does not keep polling into
			// the next test.
			MessageServiceTest.thread(controller.get(), "pushThread").interrupt();
			controller = null;
		}
	}
}
