/*
 * Gives the tests a common start and common waits. start resets the running stub server to its
 * seeded data and clears two static singletons, so each test sees the app as in a new process.
 * signIn writes a seeded user into the SZXQWConfig preferences. waitFor idles the main looper
 * while polling a condition under the server's lock, and withText searches a view tree for a shown
 * text.
 */
package com.lordanix.xqw;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lordanix.xqw.db.DatabaseController;
import com.lordanix.xqw.utils.Des3;
import com.lordanix.xqw.utils.PreferenceUtil;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the stand-in server for a test with its seeded data, and waits for the app's background work. */
public final class Backend {
	private Backend() {
	}

	/** The running stand-in server with its data as seeded; the app's singletons start afresh. */
	public static StubServer start() {
		StubServer server = StubServer.start();
		// StubServer.start() hands back the one running server (waitFor calls it again to reach
		// the same object), so the data left by earlier tests must be reset here.
		server.reset();
		// the traffic database keeps the context of its first caller: this test's app, before any late thread
		clearStatic("com.lordanix.xqw.db.DatabaseController", "controller");
		// Creating the instance right away binds it to this test's application before any
		// background thread can create it.
		DatabaseController.getInstance(RuntimeEnvironment.getApplication());
		// AdManager keeps the first activity it was given: a start afresh, as in a new process
		clearStatic("com.lordanix.xqw.utils.AdManager", "manager");
		return server;
	}

	/** Keeps the seeded user in SZXQWConfig as a successful login does (LoginActivity), so a test starts signed in. */
	public static void signIn(StubServer server, String userId) {
		// The user must exist in the seeded users; its fields are copied as strings into the
		// preferences.
		JsonObject user = server.store.find("users", "id", userId);
		Context c = RuntimeEnvironment.getApplication();
		try {
			// Only the password is stored Des3-encoded; the nickname is set to the username.
			save(c, R.string._password, Des3.encode(user.get("password").getAsString()));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		save(c, R.string._username, user.get("username").getAsString());
		save(c, R.string._userid, userId);
		save(c, R.string._useraward, user.get("award").getAsString());
		save(c, R.string._usercall, user.get("calls").getAsString());
		save(c, R.string._userimg, user.get("pic").getAsString());
		save(c, R.string._userpoint, user.get("jf").getAsString());
		save(c, R.string._userterminalid, user.get("terminalid").getAsString());
		save(c, R.string._nickName, user.get("username").getAsString());
	}

	private static void save(Context c, int key, String value) {
		PreferenceUtil.saveValue(c, "SZXQWConfig", c.getString(key), value);
	}

	/**
	 * Runs the main looper until the condition holds, failing after 20 seconds. The condition is read under the
	 * server's lock, so it never sees an endpoint's work half done.
	 */
	public static void waitFor(String what, BooleanSupplier done) {
		// Deadline of 20 s, checked after each failed poll.
		long end = System.currentTimeMillis() + 20000;
		StubServer server = StubServer.start();
		while (true) {
			// Runs every pending main-looper message first, so replies posted back from background
			// threads are handled before the condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (server) {
				if (done.getAsBoolean())
					return;
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The first view under root that shows this text, or null. */
	public static View withText(View root, String text) {
		// Searches depth-first, parent before children, and returns the first exact match of the
		// text.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static void clearStatic(String className, String field) {
		try {
			Field f = Class.forName(className).getDeclaredField(field);
			f.setAccessible(true);
			// Setting the static field to null makes the next getInstance build a new object.
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
