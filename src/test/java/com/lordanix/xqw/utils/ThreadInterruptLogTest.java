/*
 * Checks that an exception escaping a plain thread reaches the app's uncaught-exception handler.
 * The report that handler writes to thread_crash_log must hold the app version, the thread, the
 * exception and the stack, and ThreadInterruptLog.getCrashInfo must also return it.
 */
package com.lordanix.xqw.utils;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The crash log: the handler XqwApp installs writes an uncaught exception's report under Constants.errorLogPath. */
@RunWith(RobolectricTestRunner.class)
public class ThreadInterruptLogTest {

	@Test
	public void anUncaughtExceptionIsWrittenToTheCrashLog() throws Exception {
		// The report is written under Constants.errorLogPath, so external storage is marked as
		// mounted before the crash.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File log = new File(Constants.errorLogPath + "/crash/", "thread_crash_log");
		// Deleting any earlier file means the checks below can only pass on a report written by
		// this run.
		log.delete();
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("poll failed");
		}, "poller");
		crashing.start();
		// The uncaught-exception handler runs on the dying thread before it ends, so after join
		// the report has been written.
		crashing.join();
		String report = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// "threadThread[poller" is a "thread" label followed directly by Thread.toString(), which
		// begins with "Thread[" and the thread's name. "ThreadInterruptLogTest" can only match the
		// stack trace, because the lambda that threw is in this class.
		assertTrue(report, report.contains("versionName:3.6") && report.contains("threadThread[poller")
				&& report.contains("poller") && report.contains("java.lang.IllegalStateException: poll failed")
				&& report.contains("ThreadInterruptLogTest"));
		assertTrue(ThreadInterruptLog.getCrashInfo().contains("poll failed"));
	}
}
