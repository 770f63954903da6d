/*
 * Drives the ad SDK through the survey pages and through its own browser and photo screens under
 * Robolectric, with StubServer answering the SDK's calls. Each test picks which ads the server
 * offers with only() and opens a page with start() or browser(). It then acts on the banner's
 * WebView with made-up touches and page-finished calls, and reads back what the server recorded:
 * ad requests in "sdkAdRequests", pings in "sdkAdEvents" and uploads in "sdkShares". setUp clears
 * the SDK's process-wide statics and old ad views so one test's banners and location state don't
 * feed the next. Every read or write of the server's store holds the server's lock.
 */
package com.calmelia.mocast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivono.LocationTracker;
import com.brivono.NetworkHelper;
import com.brivono.SystemUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lordanix.xqw.Backend;
import com.lordanix.xqw.InvestigationEndActivity;
import com.lordanix.xqw.InvestigationStartActivity;
import com.lordanix.xqw.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The ad SDK's jobs on the survey pages against the stand-in ad server (StubServer's "ad/"). */
@RunWith(RobolectricTestRunner.class)
public class AdSdkJobsTest {
	/**
	 * Given to every phone the tests open; the request test expects it back as imei, at the tail
	 * of the landing URL, and hashed into uid.
	 */
	private static final String IMEI = "861234567890123";
	private StubServer server;
	/**
	 * Pages and browsers opened by start() and browser(), finished in tearDown; a page built with
	 * its own controller, as in the refresh test, is not added.
	 */
	private final List<Activity> screens = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		// ad views that earlier tests' screens left behind stop asking for ads
		if (AdManager2.instance != null) {
			// Iterates over a copy of the map's values, so destroying a view may take its entry
			// out of adViewWindows without breaking the loop; entries are WeakReferences, and a
			// collected view (null) is passed over.
			for (Object ref : new ArrayList<Object>(AdManager2.instance.adViewWindows.values())) {
				IMochaAdView old = (IMochaAdView) ((WeakReference) ref).get();
				if (old != null)
					old.destroy();
			}
		}
		// the SDK keeps the device's values and its location tracker for the process: start them afresh
		setStatic(SystemUtil.class, "instance", null);
		setStatic(NetworkHelper.class, "instance", null);
		setStatic(NetworkHelper.class, "locator", null);
		setStatic(LocationTracker.class, "lastRequestTime", 0L);
		// For every test, external storage reads as mounted and the network provider as enabled;
		// locate() feeds its fixes through that provider.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The phone and location permissions are granted up front, so reading the device ID set in
		// start() and asking for location updates don't fail for want of a permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE",
				"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
	}

	@After
	public void tearDown() {
		// Only finish() is called and the pages are not taken through destroy, so their ad views
		// can still be in adViewWindows when the next setUp destroys them.
		for (Activity page : screens)
			page.finish();
	}

	@Test
	public void theSurveyStartPageRequestsAndShowsTheBanner() {
		// With only ad 1001 active, the request's answer and the creative unpacked under 1001_2001
		// can only come from that ad.
		only("1001");
		Activity page = start(InvestigationStartActivity.class, "id", "104");
		IMochaAdView ad = adView(page);
		BannerAdWebView web = (BannerAdWebView) ad.adWebView;

		// the ad server's config names the creative package; its files are unpacked under the storage path
		JsonObject request = requests().get(0);
		// This is the first request stored in sdkAdRequests; w and h come back as the strings 320
		// and 50, and the same 50 is the ad view's height checked below.
		assertEquals("YOUR_PUBLISHER_ID", request.get("pid").getAsString());
		assertEquals("com.lordanix.xqw", request.get("package").getAsString());
		assertEquals("320", request.get("w").getAsString());
		assertEquals("50", request.get("h").getAsString());
		File image = new File(SystemUtil.getStoragePath(page) + "/1001_2001/res/banner.png");
		assertTrue(image.isFile());
		assertEquals("file://" + image.getPath(), shadowOf(web).getLastLoadedUrl());
		// The creative's scale is compared with 320/640 = 0.5, within 0.001.
		assertEquals(320.0 / 640, ad.configFile.getAdResource().scale, 0.001);

		// /ios/getUrl says show: the banner takes its own height, and shows once the page has loaded
		Backend.waitFor("the banner's place", () -> page.findViewById(R.id.bander).getVisibility() == View.VISIBLE);
		assertEquals(50, ad.getHeight());
		assertEquals(View.INVISIBLE, ad.getVisibility());
		loaded(web);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(View.VISIBLE, web.container.getVisibility());

		// the logo sits in the banner's corner; the impression pings reach the server
		ImageView logo = (ImageView) web.container.getChildAt(1);
		assertNotNull(logo.getDrawable());
		// it grows and shrinks back 2 s after the load; a tap on it does that again
		assertTrue(ad.logoTaskScheduled);
		// Looper time moves on in 100 ms steps until the logo task clears, with a 10 s wall-clock
		// limit, so a task that never clears ends in the assertFalse below and not in a hang.
		long end = System.currentTimeMillis() + 10000;
		while (ad.logoTaskScheduled && System.currentTimeMillis() < end)
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		assertFalse(ad.logoTaskScheduled);
		logo.performClick();
		assertTrue(ad.logoTaskScheduled);
		Backend.waitFor("the impression pings", () -> events("1001").contains("sm_imp") && events("1001").contains("um_imp"));
		// No click has been logged, because nothing touched the web view itself; tap() is what
		// brings sm_clk.
		assertFalse(events("1001").contains("sm_clk"));
	}

	@Test
	public void theBannerRefreshesWhileThePageLivesAndStopsWhenItGoes() throws Exception {
		// Both ads are active and every stored ad gets refresh "1", so the banner asks again and
		// can move from 1001 to 1002.
		only("1001", "1002");
		for (JsonElement e : server.store.list("sdkAds"))
			e.getAsJsonObject().addProperty("refresh", "1");
		// The end page is built with its own controller, not with start(), so the test can take it
		// through pause, stop and destroy itself.
		ActivityController<InvestigationEndActivity> end = Robolectric.buildActivity(InvestigationEndActivity.class,
				intent(InvestigationEndActivity.class, "surveyId", "104"));
		Activity page = end.setup().get();
		BannerAdWebView web = (BannerAdWebView) adView(page).adWebView;
		// String.valueOf turns a null URL into "null", so contains() can be called before the
		// first load.
		Backend.waitFor("the first ad", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("/1001_2001/"));
		Backend.waitFor("the next ad", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("/1002_2002/"));
		Backend.waitFor("the next ad's pings", () -> events("1002").contains("sm_imp"));

		// the page's back arrow (android:onClick="onUpClicked") closes it
		((InvestigationEndActivity) page).onUpClicked(null);
		end.pause().stop().destroy();
		// The 1.5 s pause lets a request already in flight reach the server before the count is
		// taken; the next 2 s must add none, which shows the refresh stopped with the page.
		Thread.sleep(1500);
		int asked = requests().size();
		Thread.sleep(2000);
		assertEquals(asked, requests().size());
		// Destroying the page also took its ad view's key out of AdManager2's adViewWindows.
		assertFalse(AdManager2.instance.adViewWindows.containsKey(adView(page).adViewKey));
	}

	@Test
	public void callSmsAndLocalPageClicksStartTheirAppAndSendTheClickLog() throws Exception {
		only("1002");
		Activity page = start(InvestigationStartActivity.class, "id", "104");
		tap(page);
		Intent call = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:10086", call.getDataString());
		assertTrue((call.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Backend.waitFor("the click log", () -> events("1002").contains("sm_clk") && events("1002").contains("um_clk"));
		// a second tap within 2 s does nothing
		tap(page);
		// getNextStartedActivity takes each started intent off the shadow's list, so this null
		// means the second tap started nothing new.
		assertNull(shadowOf(page).getNextStartedActivity());

		// Switching to 1003 and opening a fresh page gives a new banner whose first load is that
		// ad's index.html; the earlier page stays open in screens.
		only("1003");
		page = start(InvestigationStartActivity.class, "id", "104");
		assertTrue(shadowOf(adView(page).adWebView).getLastLoadedUrl().endsWith("/1003_2003/res/index.html"));
		tap(page);
		Intent sms = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:10658", sms.getDataString());
		assertEquals("DY", sms.getStringExtra("sms_body"));
		Backend.waitFor("the click log", () -> events("1003").contains("sm_clk"));

		// localwap: the page that came in the creative package opens in the in-app browser
		only("1006");
		page = start(InvestigationStartActivity.class, "id", "104");
		tap(page);
		Intent wap = shadowOf(page).getNextStartedActivity();
		File local = new File(SystemUtil.getStoragePath(page) + "/1006_2006/wap/hdtmobileindex.html");
		assertTrue(local.isFile());
		assertEquals(IMochaBrowserActivity.class.getName(), wap.getComponent().getClassName());
		assertEquals("file://" + local.getPath(), wap.getStringExtra("url"));
		assertEquals(adView(page).adViewKey, wap.getStringExtra("adViewKey"));
		Backend.waitFor("the click log", () -> events("1006").contains("sm_clk"));
	}

	@Test
	public void aBrowserClickOpensTheLandingPageWithTheAdAndDeviceParameters() throws Exception {
		only("1001");
		Activity page = start(InvestigationStartActivity.class, "id", "104");
		// locate() runs after the page is up because it waits for the tracker's update request;
		// the URL then carries gps as longitude,latitude with ten decimals, so (39.908, 116.397)
		// becomes 116.3970000000,39.9080000000.
		locate(page, 39.908, 116.397);
		tap(page);
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertEquals(IMochaBrowserActivity.class.getName(), browser.getComponent().getClassName());
		// The SDK's parameters are joined with & onto the landing URL, which already has its own
		// ?from=banner.
		assertEquals(server.url("/ad/landing/1001?from=banner") + "&pid=YOUR_PUBLISHER_ID&adid=1001&cid=2001"
				+ "&package=com.lordanix.xqw&imei=" + IMEI + "&gps=116.3970000000,39.9080000000", browser.getStringExtra("url"));
		// the browser gets the ad view's key (which the photo viewer hands back)
		assertEquals(adView(page).adViewKey, browser.getStringExtra("adViewKey"));
		Backend.waitFor("the click log", () -> events("1001").contains("sm_clk") && events("1001").contains("um_clk"));
	}

	@Test
	public void theAdRequestCarriesTheDeviceIdentityAndLocation() throws Exception {
		only("1001");
		// Only 1001 refreshes, so a second request follows the first; the wait below needs one
		// sent after the fix, with a non-empty gps.
		server.store.find("sdkAds", "adid", "1001").addProperty("refresh", "1");
		Activity page = start(InvestigationStartActivity.class, "id", "104");
		locate(page, 22.543, 114.057);
		Backend.waitFor("a request with the location", () -> requests().size() > 1 && !last(requests()).get("gps").getAsString().isEmpty());
		JsonObject request = last(requests());
		assertEquals(IMEI, request.get("imei").getAsString());
		// The expected uid comes from the MD5 of "0" followed by the IMEI: %032x pads the digest
		// to 32 hex digits, and substring(18) keeps the last 14, which must open the 16-character
		// uid.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(("0" + IMEI).getBytes())));
		assertTrue(request.get("uid").getAsString().startsWith(md5.substring(18)));
		assertEquals(16, request.get("uid").getAsString().length());
		assertEquals("46000", request.get("operator").getAsString());
		assertEquals(Build.MODEL, request.get("model").getAsString());
		assertEquals(Build.VERSION.RELEASE, request.get("osv").getAsString());
		assertEquals("A3.0.6", request.get("sdk").getAsString());
		assertEquals("wifi", request.get("net").getAsString());
		assertEquals("320", request.get("sw").getAsString());
		assertEquals("114.0570000000,22.5430000000", request.get("gps").getAsString());
		assertEquals("0", request.get("test").getAsString());
	}

	@Test
	public void downloadClicksFetchTheFileWithNotificationsAndHandAnApkToTheInstaller() throws Exception {
		only("1004");
		Activity page = start(InvestigationStartActivity.class, "id", "104");
		tap(page);
		assertEquals("正在下载", ShadowToast.getTextOfLatestToast());
		File apk = new File(SystemUtil.getStoragePath(page) + "/xqw-game.apk");
		// The installer intent is polled for because the download runs off the test thread; the
		// file length and the notifications are checked only once it has appeared.
		Intent install = waitForStarted(page);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(20480, apk.length());
		NotificationManager notes = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
		// the progress notification is gone once the installer has the file
		assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
		Backend.waitFor("the click log", () -> events("1004").contains("sm_clk") && events("1004").contains("hw_clk"));

		// With 1005 the tap fetches a non-apk file, which ends in a finished toast and a
		// notification with the same text, and no installer intent.
		only("1005");
		page = start(InvestigationStartActivity.class, "id", "104");
		tap(page);
		Backend.waitFor("the finished download", () -> "wallpaper.zip下载完成".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(8192, new File(SystemUtil.getStoragePath(page) + "/wallpaper.zip").length());
		notes = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
		// get(0) takes the finished notification as the first one the manager holds.
		Notification done = shadowOf(notes).getAllNotifications().get(0);
		assertEquals("wallpaper.zip下载完成", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void htmlCreativeLinksOpenTheInAppBrowserAndEveryTrackerIsPinged() throws Exception {
		only("1007");
		Activity page = start(InvestigationStartActivity.class, "id", "104");
		IMochaAdView ad = adView(page);
		BannerAdWebView web = (BannerAdWebView) ad.adWebView;
		// An Html creative loads index.html at the package's top level, not a file under res/ as
		// the image banner does, and the file already holds the server's landing URL.
		File html = new File(SystemUtil.getStoragePath(page) + "/1007_2007/index.html");
		assertEquals("file://" + html.getPath(), shadowOf(web).getLastLoadedUrl());
		assertTrue(new String(Files.readAllBytes(html.toPath()), "UTF-8").contains(server.url("/ad/landing/1007")));
		// an Html creative reloads once before it shows
		loaded(web);
		assertEquals(View.INVISIBLE, ad.getVisibility());
		loaded(web);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// impressions: the SDK's and the advertiser's trackers, and the third party's with its random number
		Backend.waitFor("the impression pings", () -> events("1007").containsAll(List.of("sm_imp", "um_imp", "hw_imp")));
		// event() returns the first hw_imp stored for 1007, or null; its r parameter must be all
		// digits.
		assertTrue(event("1007", "hw_imp").get("r").getAsString().matches("\\d+"));

		// shouldOverrideUrlLoading is called directly on the banner's client, as a link tap inside
		// the creative would call it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url("/ad/landing/1007"));
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertEquals(server.url("/ad/landing/1007"), browser.getStringExtra("url"));
		assertEquals(ad.adViewKey, browser.getStringExtra("adViewKey"));
		Backend.waitFor("the click pings", () -> events("1007").containsAll(List.of("sm_clk", "um_clk", "hw_clk")));
		// "#hdtsysbrw" asks for the system browser
		Thread.sleep(2100);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url("/ad/landing/1007#hdtsysbrw"));
		Intent system = shadowOf(page).getNextStartedActivity();
		// The system-browser intent names the com.android.browser package and carries the URL
		// without its #hdtsysbrw fragment.
		assertEquals("com.android.browser", system.getComponent().getPackageName());
		assertEquals(server.url("/ad/landing/1007"), system.getDataString());
	}

	@Test
	public void theInAppBrowserShowsThePageAndHandlesItsLinks() throws Exception {
		// browser() opens the in-app browser directly with adViewKey "adview-test", with no banner
		// involved.
		IMochaBrowserActivity browser = browser(server.url("/ad/landing/1001"));
		assertEquals(server.url("/ad/landing/1001"), shadowOf(browser.webView).getLastLoadedUrl());
		BrowserWebViewClient client = (BrowserWebViewClient) shadowOf(browser.webView).getWebViewClient();
		// onPageStarted and onPageFinished are called by hand, and the looper is idled for 1 s
		// after each so the panel slides can finish before visibility is read.
		client.onPageStarted(browser.webView, server.url("/ad/landing/1001"), null);
		assertEquals(View.VISIBLE, browser.progressPanel.getVisibility());
		// while the page loads the progress bar slides over the buttons, and away when it has finished
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, browser.controlPanel.getVisibility());
		client.onPageFinished(browser.webView, server.url("/ad/landing/1001"));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, browser.progressPanel.getVisibility());
		assertEquals(View.VISIBLE, browser.controlPanel.getVisibility());

		// a phone link opens the dialer only right after the user touched the page
		assertTrue(client.shouldOverrideUrlLoading(browser.webView, "tel:4008001234"));
		assertNull(shadowOf(browser).getNextStartedActivity());
		browser.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(client.shouldOverrideUrlLoading(browser.webView, "tel:4008001234"));
		Intent dial = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4008001234", dial.getDataString());
		// An http landing URL is left to the WebView (false).
		assertFalse(client.shouldOverrideUrlLoading(browser.webView, server.url("/ad/landing/1002")));

		// a download the page starts goes through FileDownloader: a missing file says it failed
		shadowOf(browser.webView).getDownloadListener().onDownloadStart(server.url("/ad/download/gone.zip"), "", "", "", 0);
		Backend.waitFor("the failure", () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));

		assertTrue(client.shouldOverrideUrlLoading(browser.webView, "imocha://close"));
		assertTrue(browser.isFinishing());
	}

	@Test
	public void aPhotoFromTheLandingPageIsSavedAndSharedThroughTheServer() throws Exception {
		IMochaBrowserActivity browser = browser(server.url("/ad/landing/1001"));
		BrowserWebViewClient client = (BrowserWebViewClient) shadowOf(browser.webView).getWebViewClient();
		// The url, submit and share parameters are each URL-encoded with enc(), since they are
		// whole URLs inside the photo link's query.
		client.shouldOverrideUrlLoading(browser.webView, "imocha://photo?url=" + enc(server.url("/ad/photo/poster.png"))
				+ "&submit=" + enc(server.url("/ad/share/submit")) + "&share=" + enc(server.url("/ad/share/page")));
		// The photo screen comes up after the remote image is fetched, so its intent is polled
		// for; its url extra is the local file the picture was fetched to.
		Intent open = waitForStarted(browser);
		assertEquals("remote", open.getStringExtra("src"));
		assertEquals("adview-test", open.getStringExtra("adViewKey"));
		IMochaPhotoActivity photo = Robolectric.buildActivity(IMochaPhotoActivity.class, open).setup().get();
		assertNotNull(((ImageView) photo.findViewById(4095)).getDrawable());

		// save moves the picture into DCIM/Camera and has it scanned
		File downloaded = new File(open.getStringExtra("url"));
		photo.findViewById(255).performClick();
		// savedPath is a directory, and its first entry is taken as the saved picture; the fetched
		// copy is gone, so it was moved rather than copied.
		File saved = new File(photo.savedPath).listFiles()[0];
		assertFalse(downloaded.exists());
		assertTrue(saved.getName().matches("IMG_\\d+\\.jpg"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("保存成功！\n保存路径:" + saved.getParent(), ShadowToast.getTextOfLatestToast());

		// share uploads it; the share page opens with the new image's id
		photo.findViewById(4081).performClick();
		// The share page's URL gets ?imochaimg=1, the id of the upload, which matches the
		// sdkShares row looked up by id "1"; adViewKey passes unchanged from the browser to the
		// photo screen to the share page.
		Intent share = waitForStarted(photo);
		assertEquals(server.url("/ad/share/page") + "?imochaimg=1", share.getStringExtra("url"));
		assertEquals("adview-test", share.getStringExtra("adViewKey"));
		assertTrue(photo.isFinishing());
		JsonObject stored = server.store.find("sdkShares", "id", "1");
		assertEquals(saved.length(), stored.get("size").getAsLong());
	}

	@Test
	public void aShareTheServerRefusesIsToldAndCanBeTriedAgain() throws Exception {
		// A text file under a .jpg name gets through the screen and is refused by the server, as
		// the toast and the empty sdkShares then show.
		File notAPicture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.jpg");
		Files.write(notAPicture.toPath(), "not a picture".getBytes());
		Intent open = new Intent(RuntimeEnvironment.getApplication(), IMochaPhotoActivity.class);
		open.putExtra("url", notAPicture.getPath());
		open.putExtra("src", "local");
		open.putExtra("submit", server.url("/ad/share/submit"));
		open.putExtra("share", server.url("/ad/share/page"));
		IMochaPhotoActivity photo = Robolectric.buildActivity(IMochaPhotoActivity.class, open).setup().get();
		// a local picture can only be shared
		assertEquals(View.GONE, photo.findViewById(255).getVisibility());
		photo.findViewById(4081).performClick();
		// The share view is disabled while the upload runs and enabled again after the refusal, so
		// the user can try again; the screen stays open.
		assertFalse(photo.findViewById(4081).isEnabled());
		Backend.waitFor("the refusal", () -> "只能分享图片".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(photo.findViewById(4081).isEnabled());
		assertFalse(photo.isFinishing());
		assertTrue(server.store.list("sdkShares").isEmpty());
	}

	@Test
	public void aFailedCreativeOrNoAdKeepsTheShownAdUntilTheServerHasANewOne() throws Exception {
		only("1001");
		for (JsonElement e : server.store.list("sdkAds"))
			e.getAsJsonObject().addProperty("refresh", "1");
		Activity page = start(InvestigationStartActivity.class, "id", "104");
		IMochaAdView ad = adView(page);
		// shown is the first ad's URL; the listener is set after that ad loaded, so seen only gets
		// codes from later rounds.
		String shown = shadowOf(ad.adWebView).getLastLoadedUrl();
		List<IMochaEventCode> seen = new ArrayList<>();
		ad.setIMochaAdListener((view, code) -> seen.add(code));

		// an ad whose creative package can't be had is not taken
		synchronized (server) {
			server.store.find("sdkAds", "adid", "1002").getAsJsonArray("files").add("res/missing.png");
		}
		only("1002");
		Backend.waitFor("the failed download", () -> seen.contains(IMochaEventCode.downloadError));
		// After the failed download the banner still shows 1001's page, and its config still names
		// adid 1001.
		assertEquals(shown, shadowOf(ad.adWebView).getLastLoadedUrl());
		assertEquals("1001", ad.configFile.params.get("adid"));
		// no ad: the banner stays as it is and asks again
		only();
		// only() with no ids sets every ad's status to "0"; the wait reads answer from the last
		// stored request.
		Backend.waitFor("an answer without an ad", () -> "noad".equals(last(requests()).get("answer").getAsString()));
		// seen is cleared so the check below covers only the round after the no-ad answer.
		seen.clear();
		only("1001");
		Backend.waitFor("the ad again", () -> seen.contains(IMochaEventCode.adDownloadFinish));
		assertFalse(seen.contains(IMochaEventCode.downloadError));
		// No event was ever stored for 1002, so its failed creative was never counted as shown or
		// clicked.
		assertTrue(events("1002").isEmpty());
	}

	/**
	 * Sets status "1" on the listed ads and "0" on every other ad in "sdkAds", under the server's
	 * lock; with no ids every ad is off.
	 */
	private void only(String... adids) {
		List<String> active = List.of(adids);
		synchronized (server) {
			for (JsonElement e : server.store.list("sdkAds")) {
				JsonObject ad = e.getAsJsonObject();
				ad.addProperty("status", active.contains(ad.get("adid").getAsString()) ? "1" : "0");
			}
		}
	}

	/** The page, with a phone the SDK can read, once its banner has loaded an ad. */
	private Activity start(Class<? extends Activity> type, String key, String value) {
		// The device ID and SIM operator are set on the TelephonyManager before setup() creates
		// the page, whose banner can ask for an ad at once.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent(type, key, value));
		TelephonyManager phone = (TelephonyManager) c.get().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId(IMEI);
		shadowOf(phone).setSimOperator("46000");
		Activity page = c.setup().get();
		screens.add(page);
		IMochaAdView ad = adView(page);
		// Returns only once the banner's WebView has loaded some URL, so every test starts with an
		// ad in place.
		Backend.waitFor("the banner", () -> shadowOf(ad.adWebView).getLastLoadedUrl() != null);
		return page;
	}

	private static Intent intent(Class<? extends Activity> type, String key, String value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		intent.putExtra(key, value);
		return intent;
	}

	private IMochaBrowserActivity browser(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMochaBrowserActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("adViewKey", "adview-test");
		IMochaBrowserActivity browser = Robolectric.buildActivity(IMochaBrowserActivity.class, intent).setup().get();
		screens.add(browser);
		return browser;
	}

	private static IMochaAdView adView(Activity page) {
		// The ad view is child 0 of the R.id.bander LinearLayout; a page without that layout fails
		// on the cast or on null.
		return (IMochaAdView) ((LinearLayout) page.findViewById(R.id.bander)).getChildAt(0);
	}

	private static void tap(Activity page) {
		// Only an ACTION_DOWN at (5,5) is sent, with no ACTION_UP, and it goes to the ad's
		// WebView, not to the ad view.
		adView(page).adWebView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
	}

	/** The WebView renders nothing here: tell its client the page finished, as the framework does. */
	private static void loaded(BannerAdWebView web) {
		// It reports the last loaded URL, so a second call reports the same page again, which the
		// Html creative test uses for its reload.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
	}

	/** Waits for the tracker to ask for network fixes, then gives it one. */
	private static void locate(Activity page, double latitude, double longitude) {
		LocationManager manager = (LocationManager) page.getSystemService(Context.LOCATION_SERVICE);
		// A fix can only reach the tracker once it has registered a listener on the network
		// provider.
		Backend.waitFor("the location request", () -> !shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Both clocks are set to now, so the fix carries the current time.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).simulateLocation(fix);
		// Idling the main looper delivers the simulated fix to the listener before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent waitForStarted(Activity from) {
		// A one-element array lets the lambda keep the intent, since getNextStartedActivity takes
		// it off the list and a second call would not return it.
		Intent[] next = new Intent[1];
		Backend.waitFor("the next screen", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	private List<JsonObject> requests() {
		// Copied under the server's lock into a new list, which the caller can count and read
		// after the lock is released.
		List<JsonObject> list = new ArrayList<>();
		synchronized (server) {
			for (JsonElement e : server.store.list("sdkAdRequests"))
				list.add(e.getAsJsonObject());
		}
		return list;
	}

	private List<String> events(String adid) {
		// Event names for one adid, in stored order, so contains and containsAll checks can run on
		// them.
		List<String> list = new ArrayList<>();
		synchronized (server) {
			for (JsonElement e : server.store.list("sdkAdEvents")) {
				if (e.getAsJsonObject().get("adid").getAsString().equals(adid))
					list.add(e.getAsJsonObject().get("ev").getAsString());
			}
		}
		return list;
	}

	private JsonObject event(String adid, String ev) {
		synchronized (server) {
			for (JsonElement e : server.store.list("sdkAdEvents")) {
				JsonObject event = e.getAsJsonObject();
				if (event.get("adid").getAsString().equals(adid) && event.get("ev").getAsString().equals(ev))
					return event;
			}
		}
		// null when no such event is stored.
		return null;
	}

	private static JsonObject last(List<JsonObject> list) {
		// Throws on an empty list; callers have either waited for a request or checked the size
		// first.
		return list.get(list.size() - 1);
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * Sets a static field through reflection whatever its access, with null as the target because
	 * the field is static.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
