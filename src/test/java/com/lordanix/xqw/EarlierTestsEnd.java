/*
 * A Robolectric lifecycle plugin that runs before each test's application is set up. It ends work
 * left by the previous test in three steps. It first waits for the ConnectionManager pool to
 * drain, then marks the previous test's window roots as no longer added, then resets the loopers.
 * The static earlierWindows carries this test's WindowManagerGlobal over to the next set-up.
 */
package com.lordanix.xqw;

import android.view.WindowManagerGlobal;

import com.lordanix.xqw.net.ConnectionManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * All tests share one sandbox, and an earlier test's work still arrives after it ended: replies to its requests, the
 * banner's timer. Run while the next test's app is being set up, before it exists, that work would fail there. So
 * before each set-up the earlier requests end, the earlier windows stop laying out, and what was left for the main
 * looper is dropped. Robolectric finds this through META-INF/services.
 */
public class EarlierTestsEnd implements TestEnvironmentLifecyclePlugin {
	/**
	 * Null until the first set-up; afterwards it is the window manager of the test that ran
	 * before.
	 */
	private static WindowManagerGlobal earlierWindows;

	@Override
	public void onSetupApplicationState() {
		try {
			ThreadPoolExecutor pool = (ThreadPoolExecutor) field(ConnectionManager.class, "pool")
					.get(ConnectionManager.getInstance());
			// a worker that has stopped moving (held on for good by some earlier test) is not waited for
			long done = -1, moved = 0;
			while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
				if (pool.getCompletedTaskCount() != done) {
					done = pool.getCompletedTaskCount();
					moved = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - moved > 2000) {
					break;
				}
				Thread.sleep(20);
			}
			if (earlierWindows != null) {
				// With mAdded cleared, the earlier roots stop laying out and drawing.
				Field added = field(Class.forName("android.view.ViewRootImpl"), "mAdded");
				for (Object root : (List<?>) field(WindowManagerGlobal.class, "mRoots").get(earlierWindows))
					added.setBoolean(root, false);
			}
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new AssertionError(e);
		}
		// Pending main-looper messages from earlier tests are dropped here, after the pool has
		// stopped posting new ones.
		ShadowPausedLooper.resetLoopers();
		// Remembered now so that the next set-up can detach this test's windows.
		earlierWindows = WindowManagerGlobal.getInstance();
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
