/*
 * Drives the app's version check against the StubServer from Backend and follows an offered update
 * through UpdateApkService. The check is reached in two ways: by starting MainActivity, which
 * leads on to NewMainActivity, or by clicking the check item on MoreActivity. Each test then reads
 * the resulting dialog, toast, notification or started intent from Robolectric's shadows. The
 * download tests register package info for the saved APK and the installed app, so the service's
 * signature comparison has something to read, using the real signer of the served archive. The
 * static UpdateApkService.isrun flag and the replaced endpoints are shared across tests, so setUp
 * and tearDown reset them.
 */
package com.lordanix.xqw.controll.sys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordanix.xqw.Backend;
import com.lordanix.xqw.HomeTest;
import com.lordanix.xqw.MainActivity;
import com.lordanix.xqw.MoreActivity;
import com.lordanix.xqw.Host;
import com.lordanix.xqw.MoreActivityTest;
import com.lordanix.xqw.NewMainActivity;
import com.lordanix.xqw.R;
import com.lordanix.xqw.db.TimeOperation;
import com.lordanix.xqw.service.MessageServiceTest;
import com.lordanix.xqw.service.PushLatestSurveyService;
import com.lordanix.xqw.service.UpdateApkService;
import com.lordanix.xqw.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import stubserver.StubServer;

/** The version check (api/updateVersion) at the start and from More, and the APK update (UpdateApkService). */
@RunWith(RobolectricTestRunner.class)
public class CheckVersionActionTest {
	private StubServer server;
	private Application app;
	private ShadowNotificationManager notifications;
	private File apk;

	@Before
	public void setUp() {
		server = Backend.start();
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// isrun is static and may still be true from an earlier test. The download test polls it
		// to know when the service's work ends, so it must start false.
		UpdateApkService.isrun = false;
		// This is the path where the downloaded APK is expected, as the installer URI and byte
		// comparison in the download test assert. The same path keys the archive info registered
		// in installedAndArchiveSignedBy.
		apk = new File(Constants.sdCachePath, app.getString(R.string.app_name) + ".apk");
	}

	@After
	public void tearDown() {
		// Puts back any endpoint wrapped by replaceEndpoint. The map of originals is static, so a
		// wrapper left in place would change later tests.
		MessageServiceTest.restoreEndpoints(server);
	}

	@Test
	public void theStartChecksSilentlyMoreSaysNewestAndANewerVersionIsOffered() {
		// Drops the first stored version so the check finds nothing newer; server.reset further
		// down brings it back.
		server.store.list("versions").remove(0);
		AtomicInteger answered = new AtomicInteger();
		// The count goes up only after the original handler has built the reply, so a count of one
		// means the answer exists.
		MessageServiceTest.replaceEndpoint(server, "api/updateVersion", original -> request -> {
			Object reply = original.handle(request);
			answered.incrementAndGet();
			return reply;
		});
		start();
		Backend.waitFor("the check's answer", () -> answered.get() == 1);
		// Proving that nothing appears needs time to pass after the reply. Half a second lets the
		// app read it before the absence of a dialog and a toast is asserted.
		long until = System.currentTimeMillis() + 500;
		Backend.waitFor("the answer read", () -> System.currentTimeMillis() > until);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(0, ShadowToast.shownToastCount());
		// from More the check says so
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		MoreActivityTest.clickText(more, "检查更新");
		Backend.waitFor("the toast", () -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog, shown during the More screen's own check, must be closed once the
		// result toast is out.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Restores the stored versions, so the next start finds the newer version.
		server.reset();
		NewMainActivity home = start();
		// waitForDialog only accepts a dialog holding new_version_message, so a progress or other
		// dialog is never taken for the offer.
		Dialog dialog = waitForDialog();
		assertEquals(home, ((ContextWrapper) dialog.getContext()).getBaseContext()); // over the main screen
		assertEquals(app.getString(R.string.find_new_version), text(dialog, R.id.dialog_message));
		assertEquals("新版本的特性是：新增消息推送开关，优化问卷加载速度。", text(dialog, R.id.new_version_message));
		assertTrue(shadowOf(dialog).isCancelable());
		assertEquals(View.GONE, dialog.findViewById(R.id.exit).getVisibility());
		// Declining an optional update keeps the app running, and the last service started is
		// PushLatestSurveyService.
		dialog.findViewById(R.id.notNow).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(PushLatestSurveyService.class.getName(), lastStartedService().getComponent().getClassName());
	}

	@Test
	public void aForcedUpdateAtTheStartCanOnlyBeTakenOrExitTheApp() {
		// Marking version 37 with isMust and isLimit makes the offer forced: it is not cancelable,
		// has no "not now" button, and shows an exit button.
		server.store.find("versions", "id", "37").addProperty("isMust", "1");
		server.store.find("versions", "id", "37").addProperty("isLimit", "1");
		start();
		Dialog dialog = waitForDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(View.GONE, dialog.findViewById(R.id.notNow).getVisibility());
		dialog.findViewById(R.id.exit).performClick();
		// ShadowProcess records the kill instead of ending the test JVM, so the test can go on.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		NewMainActivity home = start();
		// The first dialog may still be the latest one; passing it makes the wait hold out for the
		// second start's own dialog.
		Dialog second = waitForDialog(dialog);
		second.findViewById(R.id.ok).performClick();
		// Accepting closes both the main screen and the launcher. It hands the APK URL to
		// UpdateApkService through its static newApkurl.
		Backend.waitFor("the app closed for the update", home::isFinishing);
		assertTrue(MainActivity.instance.isFinishing());
		Intent update = lastStartedService();
		assertEquals(UpdateApkService.class.getName(), update.getComponent().getClassName());
		assertEquals(server.url("/apk/xqw-37.apk"), UpdateApkService.newApkurl);
	}

	@Test
	public void theUpdateDownloadsWithProgressChecksTheApkAndStartsTheInstaller() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		MoreActivityTest.clickText(more, "检查更新");
		waitForDialog().findViewById(R.id.ok).performClick();
		Intent update = lastStartedService();
		// Fetches the same URL the service will use, so the signer computed here is the one the
		// served archive carries. Registering it for both sides lets the signature check pass.
		byte[] served = download(UpdateApkService.newApkurl);
		installedAndArchiveSignedBy(signer(served), signer(served));

		// Runs the service by hand with the intent the OK button started, since Robolectric only
		// records started services.
		Robolectric.buildService(UpdateApkService.class, update).create().startCommand(0, 1);
		// Notification id 0 carries the ongoing progress while the download runs.
		assertTrue((notifications.getNotification(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		long end = System.currentTimeMillis() + 20000;
		// Waits up to 20 seconds for the service to clear isrun. The loop exits either way, and
		// the assertions below fail if the download did not finish.
		while (UpdateApkService.isrun && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// The progress is held in RemoteViews. Applying them to a throwaway parent gives real
		// views whose text and progress can be read.
		View progress = notifications.getNotification(0).contentView.apply(app, new FrameLayout(app));
		assertEquals("139答应.apk", ((TextView) progress.findViewById(R.id.fileName)).getText().toString());
		assertEquals("100%", ((TextView) progress.findViewById(R.id.rate)).getText().toString());
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progress)).getProgress());

		// The same notification id is then updated to the finished text, and the installer is
		// started with a file URI to the saved APK.
		Backend.waitFor("the finished notification", () -> "下载完成,点击安装。".equals(notificationText()));
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Uri.fromFile(apk), installer.getData());
		// The saved file must equal the served bytes, not merely exist.
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void anApkOfAnotherSignerOrAMissingFileFails() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TimeOperation.saveTime(app, "20261215"); // the server's date, as the version check's reply stores it
		UpdateApkService.newApkurl = server.url("/apk/xqw-37.apk");
		// The installed app gets a signature different from the archive's, so the check must
		// reject the download.
		installedAndArchiveSignedBy(new Signature("01020304"), signer(download(UpdateApkService.newApkurl)));
		// The intent is built by hand with the titleId extra, since this test skips the dialog
		// that would otherwise start the service.
		Intent update = new Intent(app, UpdateApkService.class).putExtra("titleId", R.string.app_name);
		Robolectric.buildService(UpdateApkService.class, update).create().startCommand(0, 1);
		Backend.waitFor("the failure", () -> "下载失败，请重新尝试。".equals(notificationText()));
		// The rejected archive is removed, and no installer starts.
		assertFalse(apk.exists());
		assertNull(shadowOf(app).getNextStartedActivity());

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The failure notification from the first run was cancelled just above, so the wait below
		// sees a fresh one. xqw-99 names the missing file this case needs.
		UpdateApkService.newApkurl = server.url("/apk/xqw-99.apk");
		Robolectric.buildService(UpdateApkService.class, update).create().startCommand(0, 1);
		Backend.waitFor("the failure", () -> "下载失败，请重新尝试。".equals(notificationText()));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Starts the launcher and opens the main screen it goes to, which runs the start's version check. */
	private static NewMainActivity start() {
		Host.allowHostedPages();
		return HomeTest.mainFrom(Robolectric.buildActivity(MainActivity.class).setup()).get();
	}

	private Dialog waitForDialog(Dialog... not) {
		// With an argument, that dialog is skipped, so an older dialog that is still the latest is
		// not returned again.
		Backend.waitFor("the new version's dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.new_version_message) != null
				&& (not.length == 0 || ShadowDialog.getLatestDialog() != not[0]));
		return ShadowDialog.getLatestDialog();
	}

	private Intent lastStartedService() {
		// Drains Robolectric's queue of started services and keeps the last one. Earlier starts,
		// such as those from the launcher, don't matter, and later calls see only newer starts.
		Intent last = null;
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;)
			last = next;
		return last;
	}

	private String notificationText() {
		// Returns null while no notification with id 0 exists. The callers compare the result
		// against expected text, so a missing text never matches.
		Notification n = notifications.getNotification(0);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static byte[] download(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * The platform's package parser does not run under the host: register what it reads from the archive (its package,
	 * as stubs/apk/make-apk.sh builds it, and its signer), and the installed app's signer.
	 */
	private void installedAndArchiveSignedBy(Signature installed, Signature archive) {
		PackageInfo info = new PackageInfo();
		info.packageName = app.getPackageName();
		info.signatures = new Signature[] { archive };
		// Keyed by the path where the APK is saved, so an archive lookup on that file returns this
		// info.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
		// Changes the installed package's info in place, so the app reads the given signature for
		// itself.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { installed };
	}

	/** The certificate of the archive's JAR signature, checked against every entry. */
	private static Signature signer(byte[] archive) throws Exception {
		File file = File.createTempFile("update", ".apk");
		Files.write(file.toPath(), archive);
		// true makes JarFile verify the entries against the archive's signature.
		try (JarFile jar = new JarFile(file, true)) {
			java.security.cert.Certificate[] certs = null;
			for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
				JarEntry entry = e.nextElement();
				// A JarEntry's certificates are only available after its stream has been read to
				// the end.
				try (InputStream in = jar.getInputStream(entry)) {
					in.readAllBytes();
				}
				// Entries under META-INF are the signature files themselves and carry no
				// certificates. The certificates of the last other entry are kept.
				if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/"))
					certs = entry.getCertificates();
			}
			// Builds the Signature from the DER encoding of the first certificate in the chain.
			return new Signature(certs[0].getEncoded());
		} finally {
			// The temporary copy is only needed for JarFile, and it is removed even when
			// verification throws.
			file.delete();
		}
	}
}
