/*
 * Starts the app's launcher activity under Robolectric's native graphics and follows every
 * activity start the app makes until NewMainActivity is in front, then waits for its visible text
 * to stop changing. It then prints what is shown and writes a screenshot. The field front links
 * open and start: open swaps the controller in front, and start polls it. One deadline, set after
 * the launch, bounds both the wait for the main screen and the settling loop after it.
 */
package com.lordanix.xqw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The start command (README): under Robolectric, the host, it starts the stand-in server, then the launcher activity
 * that the manifest names, and lets the app run, starting each activity the app asks for as the system would, until
 * the main screen shows and its content has settled. It prints the activity in front and the texts it shows, and
 * writes a screenshot to target/app-start.png. Not a test (the name doesn't end in Test): run it with
 * {@code mvn -B -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/** The main screen must show within this time. */
	private static final long START_LIMIT_MS = 30000;
	/** The screen has settled once what it shows stays the same this long. */
	private static final long SETTLED_MS = 1500;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controller of the activity currently in front; null until the first open.
	 */
	private ActivityController<? extends Activity> front;

	@Test
	public void start() throws Exception {
		StubServer.start();
		// The port is read from the xqw.port system property, with 18765 printed when it is unset.
		System.out.println("stand-in server on port " + System.getProperty("xqw.port", "18765"));
		Host.allowHostedPages();

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(launcher);
		// Both loops share this deadline; the settling loop may run until one more START_LIMIT_MS
		// past it.
		long end = System.currentTimeMillis() + START_LIMIT_MS;
		while (!(front.get() instanceof NewMainActivity)) {
			run();
			// Taking the next started intent also removes it, so each start the app asks for is
			// opened exactly once.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null)
				open(next);
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the main screen did not show; in front: " + front.get().getClass().getName());
		}

		String shown = "";
		long since = System.currentTimeMillis();
		// Exits once the texts have stayed the same for SETTLED_MS. If the main screen showed 10 s
		// in, the settling may still go on until 60 s after the launch if the texts keep changing.
		while (System.currentTimeMillis() - since < SETTLED_MS && System.currentTimeMillis() < end + START_LIMIT_MS) {
			run();
			// The visible texts, joined into one string, act as a snapshot; any change restarts
			// the settling clock.
			String now = String.join("\n", texts(front.get().getWindow().getDecorView()));
			if (!now.equals(shown)) {
				shown = now;
				since = System.currentTimeMillis();
			}
		}

		System.out.println("activity in front: " + front.get().getClass().getName());
		System.out.println("texts it shows:");
		for (String text : texts(front.get().getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		System.out.println("screenshot: " + screenshot(front.get()).getPath());
	}

	/** Starts the activity of the intent as the system would: the one in front goes to the background. */
	@SuppressWarnings("unchecked")
	private void open(Intent intent) throws ClassNotFoundException {
		// The intent is resolved through the package manager, so intents that name only an action
		// still reach the activity the manifest declares for them.
		String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		if (front != null)
			front.pause().stop();
		front = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup();
	}

	/** Lets the app run for a moment: the main looper's clock moves on with the real one. */
	private static void run() throws InterruptedException {
		// Sleeping in real time lets the app's background threads make progress. Idling the looper
		// for the same 50 ms then runs the main-thread messages that have come due in the
		// meantime.
		Thread.sleep(50);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
	}

	/** The texts of the TextViews that are on the screen, in the order of the view tree. */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// A view that is hidden or off screen is skipped together with all of its children.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
			return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	private static File screenshot(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the size the decor view was laid out at; the native graphics mode makes
		// the drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist for the write to succeed.
		File file = new File("target", "app-start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
