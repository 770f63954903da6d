/*
 * Launches the app as the launcher would and walks the main screen's three tabs, each tab page
 * being taken from the main screen's hosted pages through Host.page. openMain and mainFrom keep
 * the splash controller in start and the main controller in mainController, so a test can later
 * drive their lifecycles. Every asynchronous load is awaited with Backend.waitFor. Between loads,
 * tests edit server.store to add subjects or participations and then check what the next load
 * shows. Host.allowHostedPages runs in setUp because it must come before any main screen is built.
 */
package com.lordanix.xqw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lordanix.xqw.adatpter.MyFaverateListAdapter;
import com.lordanix.xqw.service.FileService;
import com.lordanix.xqw.utils.AdManager;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.view.RecommondViewPager;
import com.lordanix.xqw.widget.MyListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The app's start, the main screen and its three tabs, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private StubServer server;
	private Application app;
	/**
	 * Controller of the splash activity from the latest openMain; tests read its activity to see
	 * whether it finished or showed its picture.
	 */
	private ActivityController<MainActivity> start;
	/**
	 * Controller of the main screen from the latest openMain, kept so a new intent can be
	 * delivered to the live activity.
	 */
	private ActivityController<NewMainActivity> mainController;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		app = RuntimeEnvironment.getApplication();
		Host.allowHostedPages();
	}

	/** Starts the launcher the manifest names and opens the screen it goes to once the feed is in. */
	private NewMainActivity openMain() {
		// Resolving the launch intent from the manifest checks that MainActivity is the entry
		// point, rather than just building it.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		start = Robolectric.buildActivity(MainActivity.class, launch).setup();
		mainController = mainFrom(start);
		return mainController.get();
	}

	/** Opens the main screen that the started splash screen goes to once the feed is in, the splash in the back. */
	public static ActivityController<NewMainActivity> mainFrom(ActivityController<MainActivity> start) {
		Application app = RuntimeEnvironment.getApplication();
		// Each poll lets the main looper run 200 ms of scheduled work, so the splash's delayed
		// hand-off can fire; peek leaves the intent queued for the read below.
		Backend.waitFor("the main screen to be opened", () -> {
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			return shadowOf(app).peekNextStartedActivity() != null;
		});
		// getNextStartedActivity consumes the intent, so later checks of started activities see
		// only what was started afterwards.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(NewMainActivity.class.getName(), next.getComponent().getClassName());
		// The splash is paused and stopped but not destroyed, so it stays underneath and
		// backOnTheHomeTabLeavesTheApp can restart it.
		start.pause().stop();
		return Robolectric.buildActivity(NewMainActivity.class, next).setup();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static MyListView listOf(Activity page) {
		MyListView list = (MyListView) page.findViewById(R.id.mylist);
		// The list only becomes visible once its first page has loaded, so returning it earlier
		// would give an empty adapter.
		Backend.waitFor("the list", () -> list.getVisibility() == View.VISIBLE);
		return list;
	}

	/** The subject ids the list shows, in order (position 0 is the pull-to-refresh header). */
	private static String ids(ListView list) {
		StringBuilder b = new StringBuilder();
		// Starts at 1 to skip the header and stops before count - 1 to skip the footer row; a
		// count of 12 reads positions 1 to 10, ten ids.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			b.append(i > 1 ? "," : "").append(((MyFaverateListAdapter.Data) list.getAdapter().getItem(i)).infoId);
		}
		return b.toString();
	}

	private static void pullDown(MyListView list) {
		// All events share one timestamp; the finger goes down at y 5 and moves in 100-pixel steps
		// to 605 before lifting, a 600-pixel downward drag that these tests rely on to start
		// MyListView's refresh.
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		for (int y = 5; y <= 605; y += 100) {
			list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 605, 0));
	}

	/** A subject published since the list was loaded: a copy of another one under a new id. */
	private static void subject(StubServer server, String copyOf, String id) {
		// deepCopy leaves the source subject unchanged in the store; the subject id and the nested
		// survey id are both replaced so the copy gets its own id.
		JsonObject s = server.store.find("subjects", "id", copyOf).deepCopy();
		s.addProperty("id", id);
		s.getAsJsonObject("survey").addProperty("id", id);
		s.getAsJsonObject("survey").addProperty("title", "new " + id);
		// Added to the store only, so the app sees it at its next load.
		server.store.list("subjects").add(s);
	}

	@Test
	public void theAppStartsIntoTheMainScreenWithItsThreeTabs() {
		NewMainActivity main = openMain();
		assertEquals("推荐", text(main.findViewById(R.id.tab_recommand_name)));
		assertEquals("调研", text(main.findViewById(R.id.tab_survey_name)));
		assertEquals("投票", text(main.findViewById(R.id.tab_vote_name)));
		// tabContent is static on NewMainActivity, so it is read through the class rather than the
		// instance.
		assertEquals(3, NewMainActivity.tabContent.getAdapter().getCount());
		assertEquals(0, NewMainActivity.tabContent.getCurrentItem());
		assertTrue(Host.page(main, "recommand") instanceof RecommandActivity);
		assertTrue(Host.page(main, "survey") instanceof InvestigationActivity);
		assertTrue(Host.page(main, "vote") instanceof VoteListActivity);

		// Clicking a tab moves the pager to its index and moves the underline to that tab.
		main.findViewById(R.id.tab_vote).performClick();
		assertEquals(2, NewMainActivity.tabContent.getCurrentItem());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tab_vote_line).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tab_recommand_line).getVisibility());
	}

	@Test
	public void theHomeTabShowsTheBannerAndTheRecommendedSurveysAndARowOpensItsStartPage() {
		NewMainActivity main = openMain();
		RecommandActivity home = (RecommandActivity) Host.page(main, "recommand");
		// The wait view is hidden once the recommended surveys have loaded, so it marks the end of
		// the load.
		Backend.waitFor("the recommended surveys", () -> home.findViewById(R.id.wait).getVisibility() == View.GONE);

		// the three home banners of the feed, the survey banner without share fields among them
		RecommondViewPager banner = (RecommondViewPager) home.findViewById(R.id.adViewPager);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(3, banner.getAdapter().getCount());
		// Position 1 of the banner is the survey banner, so its view carries the subject id
		// instead of share fields.
		assertEquals("106", banner.viewList.get(1).data.subjectId);

		// the most followed open surveys
		ListView list = (ListView) home.findViewById(R.id.recommand_list);
		assertEquals(5, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("观影习惯调查", text(row.findViewById(R.id.item_recommand_list_title)));
		assertEquals("33", text(row.findViewById(R.id.item_recommand_list_attention)));

		// The row's click opens the start page of the survey at position 0, whose id travels as
		// the "id" extra.
		list.performItemClick(row, 0, 0);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(InvestigationStartActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("115", opened.getStringExtra("id"));
	}

	@Test
	public void theSurveyTabListsSurveysByParticipationPagesAndRefreshes() throws Exception {
		// Signing in matters here, because which surveys count as taken depends on the user's
		// participations.
		Backend.signIn(server, "1001");
		NewMainActivity main = openMain();
		main.findViewById(R.id.tab_survey).performClick();
		InvestigationActivity page = (InvestigationActivity) Host.page(main, "survey");
		MyListView list = listOf(page);
		// not taken part in: 101-115 without 104 and 105, newest first, ten a page
		assertEquals("115,114,113,112,111,110,109,108,107,106", ids(list));
		View footer = page.findViewById(R.id.foottext);
		assertEquals("更多", text(footer));

		((View) footer.getParent()).performClick();
		// 15 rows are the header, 13 surveys and the footer.
		Backend.waitFor("the second page", () -> list.getAdapter().getCount() == 15);
		assertEquals("115,114,113,112,111,110,109,108,107,106,103,102,101", ids(list));
		assertEquals("已全部加载", text(footer));

		// a survey published since: the pull-down brings it to the top
		subject(server, "106", "116");
		pullDown(list);
		// After a refresh the list is back to one page: the header, ten surveys and the footer
		// make 12.
		Backend.waitFor("the new survey", () -> list.getAdapter().getCount() == 12);
		assertTrue(ids(list).startsWith("116,115,"));
		// The refresh records the newest subject id it saw in investigation.txt.
		assertEquals("116", new FileService(page).readDateFile("investigation.txt"));

		// Switches to the surveys the user has already taken part in.
		page.findViewById(R.id.investigation_no_asked).performClick();
		Backend.waitFor("the surveys taken", () -> ids(list).equals("105,104"));
	}

	@Test
	public void theSurveyTabReloadsOnceASurveyIsAnswered() {
		Backend.signIn(server, "1001");
		InvestigationActivity page = (InvestigationActivity) Host.page(openMain(), "survey");
		MyListView list = listOf(page);
		JsonObject taken = new JsonObject();
		taken.addProperty("subjectId", "115");
		taken.addProperty("userId", "1001");
		// Adding the participation to the store alone doesn't change the screen; the broadcast
		// below is what makes the page reload.
		server.store.list("participations").add(taken);
		app.sendBroadcast(new Intent("com.lordanix.xqwoffice.Investigationrefresh"));
		// 115 is now taken, so the first page starts at 114 and runs to 103, skipping 105 and 104,
		// which were taken already.
		Backend.waitFor("the reload", () -> ids(list).equals("114,113,112,111,110,109,108,107,106,103"));
		page.findViewById(R.id.investigation_no_asked).performClick();
		Backend.waitFor("the surveys taken", () -> ids(list).equals("115,105,104"));
	}

	@Test
	public void theVoteTabListsPollsPagesAndRefreshes() throws Exception {
		NewMainActivity main = openMain();
		main.findViewById(R.id.tab_vote).performClick();
		VoteListActivity page = (VoteListActivity) Host.page(main, "vote");
		MyListView list = listOf(page);
		assertEquals("314,313,312,311,310,309,308,307,306,305", ids(list));
		assertEquals(View.VISIBLE, page.findViewById(R.id.vote_top_ad_container).getVisibility());

		View footer = page.findViewById(R.id.foottext);
		((View) footer.getParent()).performClick();
		// 16 rows are the header, the 14 polls 301 to 314 and the footer.
		Backend.waitFor("the second page", () -> list.getAdapter().getCount() == 16);
		assertTrue(ids(list).endsWith(",304,303,302,301"));

		subject(server, "306", "315");
		pullDown(list);
		Backend.waitFor("the new poll", () -> ids(list).startsWith("315,314,"));
		// The poll list keeps its own newest-id file, separate from the survey tab's.
		assertEquals("315", new FileService(page).readDateFile("vote.txt"));

		// the participation tabs are for a signed-in user
		page.findViewById(R.id.investigation_no_asked).performClick();
		// With no user signed in, the participation tab opens the login screen instead of loading
		// a list.
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aBannerClickWithNoUserLoggedInOpensTheLoginScreen() {
		NewMainActivity main = openMain();
		RecommandActivity home = (RecommandActivity) Host.page(main, "recommand");
		((RecommondViewPager) home.findViewById(R.id.adViewPager)).viewList.get(0).performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
		// With no user signed in, the banner passes an empty newExclusiveUrlStr to the login
		// screen.
		assertEquals("", opened.getStringExtra("newExclusiveUrlStr"));
	}

	@Test
	public void aSignedInBannerClickOpensTheInAppPageTheSurveyOrTheBrowserAndCountsTheAdClick() {
		Backend.signIn(server, "1001");
		RecommandActivity home = (RecommandActivity) Host.page(openMain(), "recommand");
		RecommondViewPager banner = (RecommondViewPager) home.findViewById(R.id.adViewPager);

		banner.viewList.get(0).performClick();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(MyWebView.class.getName(), page.getComponent().getClassName());
		// The in-app page gets the banner's link with the user id appended as the uid query
		// parameter.
		assertTrue(page.getStringExtra("url").startsWith(server.url("/promo/11") + "?uid="));
		assertEquals("积分换好礼", page.getStringExtra("title"));
		// Building the page from the intent checks that it starts with those extras.
		Robolectric.buildActivity(MyWebView.class, page).setup();

		// The survey banner opens the survey's start page and is not among the counted clicks
		// below.
		banner.viewList.get(1).performClick();
		Intent survey = shadowOf(app).getNextStartedActivity();
		assertEquals(InvestigationStartActivity.class.getName(), survey.getComponent().getClassName());
		assertEquals("106", survey.getStringExtra("id"));

		banner.viewList.get(2).performClick();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith(server.url("/promo/13") + "?uid="));

		// Only the two link banners are counted, and the counting reaches the server
		// asynchronously.
		Backend.waitFor("the two clicks counted", () -> server.store.list("adClicks").size() == 2);
		// Each click is written as adId/userId/operType with a trailing space, so contains can't
		// match a longer id; the whole string is the failure message.
		StringBuilder counted = new StringBuilder();
		for (com.google.gson.JsonElement e : server.store.list("adClicks")) {
			JsonObject click = e.getAsJsonObject();
			counted.append(click.get("adId").getAsString()).append('/').append(click.get("userId").getAsString())
					.append('/').append(click.get("operType").getAsString()).append(' ');
		}
		assertTrue(counted.toString(), counted.toString().contains("11/1001/1 "));
		assertTrue(counted.toString(), counted.toString().contains("13/1001/1 "));
	}

	@Test
	public void eachFeedReplacesTheAdsAndItsSplashAdShowsAtTheNextStart() {
		// The first start has no saved splash picture, so the picture view stays hidden.
		openMain();
		assertEquals(View.GONE, start.get().findViewById(R.id.img).getVisibility());
		String path = app.getString(R.string._path);
		// The feed saves the splash picture's path in preferences under the key from
		// R.string._path; waiting for it ensures the second start finds it.
		Backend.waitFor("the splash picture", () -> !PreferenceUtil.getValue(app, "SZXQWConfig", path, "").isEmpty());

		// A second start, now with the saved picture.
		openMain();
		assertEquals(View.VISIBLE, start.get().findViewById(R.id.img).getVisibility());
		// The ads from the first feed are held by AdManager, and its counts are read per getAds
		// argument.
		assertEquals(3, AdManager.getInstance(start.get()).getAds(1).size());
		assertEquals(1, AdManager.getInstance(start.get()).getAds(6).size());
	}

	@Test
	public void theMainScreenReturnsHomeAndFollowsTheStartPagesBroadcasts() {
		NewMainActivity screen = openMain();
		screen.findViewById(R.id.tab_vote).performClick();
		// the login screen goes back with to=home
		mainController.newIntent(new Intent(app, NewMainActivity.class).putExtra("to", "home"));
		assertEquals(0, NewMainActivity.tabContent.getCurrentItem());

		// PushLatestSurveyService found new surveys: the survey tab is marked until it is opened
		MainActivity.NEW_SURVEY_FLAG = true;
		app.sendBroadcast(new Intent("com.lordanix.xqw.MainActivity.SURVEY_COUNT_RECEIVER"));
		// Idling the main looper runs the broadcast receivers before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tab_survey_new).getVisibility());
		screen.findViewById(R.id.tab_survey).performClick();
		// Opening the tab hides the marker and also clears the static flag.
		assertEquals(View.GONE, screen.findViewById(R.id.tab_survey_new).getVisibility());
		assertFalse(MainActivity.NEW_SURVEY_FLAG);

		// a forced update closes the app
		app.sendBroadcast(new Intent("com.lordanix.xqw.MainActivity.UPDATE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		assertTrue(start.get().isFinishing());
	}

	@Test
	public void backOnTheHomeTabLeavesTheApp() {
		NewMainActivity screen = openMain();
		Activity home = Host.page(screen, "recommand");
		// Back is sent to the hosted home page, not to the main screen, and it still finishes the
		// main screen.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		// the start page below comes back and closes too
		start.restart().resume();
		assertTrue(start.get().isFinishing());
	}
}
