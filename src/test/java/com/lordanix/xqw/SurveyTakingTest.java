/*
 * Robolectric tests that walk surveys through the start page, the question screen and the end
 * screen against the StubServer from Backend.start(). Each test signs in, opens the start page,
 * taps begin and builds InvestigationDoingActivity from the intent that begin started. When the
 * question screen starts an intent for itself, it is handed back to the same controller with
 * newIntent, so one activity instance steps through every question. Results are read from the
 * activity's static fields (whole, answer, InvestigationEndActivity.userAnswer) and from
 * server.store. Tests that change a survey edit the stored JSON before begin, so the screens load
 * the edited version.
 */
package com.lordanix.xqw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lordanix.xqw.utils.AdManager;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.widget.FlowLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import stubserver.StubServer;

/** Taking a survey: the start page, answering every question type, the answer rules, submitting. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTakingTest {
	/**
	 * MUST is the toast expected when a required choice, matrix row or rank is missing; INPUT is
	 * the one expected when a text box the answer needs is empty.
	 */
	private static final String MUST = "本题为必答题", INPUT = "请输入内容";
	private StubServer server;

	@Before
	public void setUp() {
		// Runs before every test; the tests read and edit server.store, so each one depends on the
		// records Backend.start() provides.
		server = Backend.start();
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() runs the activity through create, start, resume and visible, so views and
		// listeners exist when the result is returned.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static Intent started(Activity a) {
		// Robolectric removes the intent from the queue it returns, so a second call does not see
		// the same start again; it gives null when nothing was started.
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Extras are read as key/value pairs. For example, "id", "101", "from", "home" puts two string
	 * extras; an odd count throws when extras[k + 1] runs past the end.
	 */
	static Intent intent(Class<?> type, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), type);
		for (int k = 0; k < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		return i;
	}

	/**
	 * Fails with a ClassCastException if the id is not a TextView, and with a NullPointerException
	 * if the activity has no such id.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static InvestigationStartActivity startPage(String id) {
		InvestigationStartActivity start = open(InvestigationStartActivity.class, intent(InvestigationStartActivity.class,
				"id", id, "from", "home"));
		// The content view turning visible is the signal that the survey details have arrived;
		// callers read the title, password state and so on only after this.
		Backend.waitFor("the start page", () -> start.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		return start;
	}

	/** Opens the survey's start page, begins it and shows its first question; countdowns last no time. */
	private ActivityController<InvestigationDoingActivity> begin(String id, boolean countdown) {
		// Clicking begin on an open survey starts the question screen directly; password and login
		// cases are tested separately.
		InvestigationStartActivity start = startPage(id);
		start.findViewById(R.id.begin).performClick();
		ActivityController<InvestigationDoingActivity> c = Robolectric.buildActivity(InvestigationDoingActivity.class,
				started(start)).setup();
		// The two private fields are set after setup() because they live on the created instance.
		// With countdown true they are left as they are, and the five-second wait stays.
		if (!countdown) {
			set(c.get(), "lenght", 0L);
			set(c.get(), "timeLong", 0L);
		}
		return c;
	}

	private static void set(Object o, String field, Object value) {
		try {
			// getDeclaredField searches only InvestigationDoingActivity itself, not its
			// superclasses. Any reflection failure becomes an AssertionError, so the test fails at
			// this point.
			Field f = InvestigationDoingActivity.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(o, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the countdown, taps next and follows the screen it starts; gives that intent. */
	private Intent next(ActivityController<InvestigationDoingActivity> c) {
		Button next = c.get().findViewById(R.id.next);
		// Both accepted and refused answers pass through here, so every tap on next waits for the
		// button to be enabled first.
		Backend.waitFor("the countdown", next::isEnabled);
		// Clearing the toasts means refused() reads only a toast raised by this click.
		ShadowToast.reset();
		next.performClick();
		return follow(c);
	}

	private Intent follow(ActivityController<InvestigationDoingActivity> c) {
		// Only an intent for InvestigationDoingActivity is delivered back with newIntent, which
		// moves the same instance to the new question. An intent for the end or login screen, or
		// null when the screen stayed, is only returned.
		Intent i = started(c.get());
		if (i != null && i.getComponent().getClassName().equals(InvestigationDoingActivity.class.getName()))
			c.newIntent(i);
		return i;
	}

	/** Taps next on an answer the screen refuses: it stays, and gives the toast. */
	private String refused(ActivityController<InvestigationDoingActivity> c) {
		// No started intent means the question screen kept its question.
		assertNull(next(c));
		return ShadowToast.getTextOfLatestToast();
	}

	private static String question(InvestigationDoingActivity a) {
		// The first child of currLinearLayout is read as the title, which the tests compare with
		// numbered titles such as "5、…".
		return ((TextView) a.currLinearLayout.getChildAt(0)).getText().toString();
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void check(Activity a, int... ids) {
		// Boxes are only ever set to checked, so one already checked stays checked; unchecking has
		// to call setChecked(false) directly.
		for (int id : ids) {
			((CompoundButton) a.findViewById(id)).setChecked(true);
		}
	}

	private static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/** The fill-in question's blank j, tagged with its item id plus j. */
	private static EditText blank(Activity a, int tag) {
		// findViewWithTag compares with equals, so the int is boxed to an Integer and matches only
		// an Integer tag. For example, 190001 is blank 1 of item 190000. It gives null when
		// nothing matches.
		return (EditText) a.getWindow().getDecorView().findViewWithTag(tag);
	}

	/** Gives the row of the shown sort question that names the item its rank through MyAnswerDialog. */
	private static void rank(InvestigationDoingActivity a, String item, int rank) {
		ListView list = a.currLinearLayout.findViewById(R.id.listView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView is called with a null convertView, so each row is built fresh from the
			// adapter rather than taken from the screen.
			View row = list.getAdapter().getView(i, null, list);
			// Rows are matched with endsWith, so the first row whose name ends in the given text
			// wins.
			if (((TextView) row.findViewById(R.id.itemNameView)).getText().toString().endsWith(item)) {
				row.performClick();
				ListView ranks = ShadowDialog.getLatestDialog().findViewById(R.id.myListView);
				// Ranks count from 1 but dialog positions count from 0. For example, rank 3 clicks
				// position 2 of the dialog's list.
				ranks.performItemClick(null, rank - 1, rank - 1);
				return;
			}
		}
		// The AssertionError carries the item name when no row ends with it.
		throw new AssertionError(item);
	}

	/** The answer sheet as questionId/type: itemId=text, ... */
	private static String sheet() {
		// userAnswer is the static sheet the end screen submits.
		return sheet(InvestigationEndActivity.userAnswer);
	}

	private static String sheet(InvestigationDoingActivity.Answer answer) {
		StringBuilder s = new StringBuilder();
		for (InvestigationDoingActivity.AnswerQuestion q : answer.questionList) {
			// A null question type prints as nothing, which gives lines such as "11/: 140000=看新闻".
			s.append(q.questionId).append('/').append(q.questionType == null ? "" : q.questionType).append(':');
			for (InvestigationDoingActivity.AnswerItem i : q.itemList) {
				s.append(' ').append(i.itemId).append('=').append(i.textContent);
			}
			s.append('\n');
		}
		return s.toString();
	}

	private static String repeat(int n) {
		// Builds a string of n copies of one character. The limit tests use 450 to pass and 451 to
		// be refused.
		char[] c = new char[n];
		Arrays.fill(c, '好');
		return new String(c);
	}

	@Test
	public void theStartPageShowsTheSurveyAndAsksForItsPassword() {
		Backend.signIn(server, "1001");
		// Clearing the path first means the wait below can only succeed on a picture saved by this
		// page.
		Constants.SHARE_IMG_PATH = "";
		InvestigationStartActivity start = startPage("101");
		assertEquals("手机使用习惯调查", text(start, R.id.title));
		assertEquals("了解大家每天怎样使用手机", text(start, R.id.desc));
		assertEquals("10积分", text(start, R.id.giftname));
		Backend.waitFor("the gift picture", () -> Constants.SHARE_IMG_PATH.endsWith(".png"));
		assertTrue(((ImageView) start.findViewById(R.id.gifpic)).getDrawable() instanceof BitmapDrawable);
		Backend.waitFor("the banner", () -> start.findViewById(R.id.bander).getVisibility() == View.VISIBLE);
		start.findViewById(R.id.begin).performClick();
		Intent doing = started(start);
		assertEquals(InvestigationDoingActivity.class.getName(), doing.getComponent().getClassName());
		assertEquals("101", doing.getStringExtra("surveyId"));
		// The start page has already stored the loaded survey in the static whole before the
		// question screen runs.
		assertEquals("101", InvestigationDoingActivity.whole.id);
		assertEquals(7, InvestigationDoingActivity.whole.questionList.size());

		InvestigationStartActivity locked = startPage("102");
		ShadowToast.reset();
		// The first password is refused and the second is accepted. One toast in total and a
		// started intent show that the second password raised no toast.
		for (String password : new String[] { "1234", "8888" }) {
			locked.findViewById(R.id.begin).performClick();
			Dialog asked = ShadowDialog.getLatestDialog();
			assertEquals("请输入问卷密码", ((TextView) asked.findViewById(R.id.dialog_title)).getText().toString());
			((EditText) asked.findViewById(R.id.dialog_edit)).setText(password);
			asked.findViewById(R.id.ok).performClick();
		}
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("102", started(locked).getStringExtra("surveyId"));
	}

	@Test
	public void survey101IsAnsweredThroughEveryQuestionTypeWithPreviousAndTheJump() {
		Backend.signIn(server, "1001");
		ActivityController<InvestigationDoingActivity> c = begin("101", false);
		InvestigationDoingActivity a = c.get();
		assertEquals("1、你每天使用手机多长时间？", question(a));
		// This choice jumps over question 2, as the next assertion shows.
		tap(a, 130000);
		next(c);
		assertEquals("3、我最常用的手机品牌是___，最常用的应用是___", question(a));
		assertEquals("33%", text(a, R.id.percent));
		tap(a, R.id.pre);
		// Previous starts an intent for the question screen, so follow is used; next would wait
		// for the button and press it.
		follow(c);
		assertEquals("1、你每天使用手机多长时间？", question(a));
		assertEquals("14%", text(a, R.id.percent));
		// The second pass replaces the answer given to question 1 on the first pass; the final
		// sheet holds only this one.
		tap(a, 140000);
		type(a, 140000 * 2 - 1999, "看新闻");
		next(c);
		assertEquals("2、你常用哪些应用？（最多选2项）", question(a));
		assertTrue(a.findViewById(180000 - 99) instanceof ImageView);
		// Two choices is the limit of question 2, which answersKeepTheirLimits checks.
		check(a, 150000, 180000);
		next(c);
		assertTrue(blank(a, 190001).getParent() instanceof FlowLayout);
		blank(a, 190000).setText("华为");
		blank(a, 190001).setText("微信");
		next(c);
		type(a, 200000, "续航再长一些");
		next(c);
		assertEquals("5、请评价以下方面", question(a));
		check(a, 2100000, 2200001, 2100002);
		next(c);
		rank(a, "外观", 1);
		rank(a, "价格", 2);
		rank(a, "性能", 3);
		next(c);
		rank(a, "电池", 1);
		rank(a, "屏幕", 2);
		// Before tapping, the last question's button reads "提交" instead of "下一题".
		Button next = a.findViewById(R.id.next);
		Backend.waitFor("the countdown", next::isEnabled);
		assertEquals("提交", next.getText().toString());
		Intent end = next(c);
		assertEquals(InvestigationEndActivity.class.getName(), end.getComponent().getClassName());
		assertEquals("手机使用习惯调查", end.getStringExtra("titleValue"));
		// Blanks are joined with commas, each followed by one. Matrix rows carry their column item
		// id as the text. Ranked items appear in rank order: rank 1 first.
		assertEquals("11/: 140000=看新闻\n12/: 150000= 180000=\n13/: 190000=华为,微信,\n14/: 200000=续航再长一些\n"
				+ "15/6: 210000=230000 220000=240000 210000=250000\n16/7: 280000= 260000= 270000=\n"
				+ "17/8: 300000= 290000=\n", sheet());
	}

	@Test
	public void previousFollowsThePathTakenAfterABranchIsChanged() {
		Backend.signIn(server, "1001");
		// the second question's first option jumps to the fourth
		JsonObject second = server.store.find("subjects", "id", "101").getAsJsonArray("question").get(1).getAsJsonObject();
		second.getAsJsonArray("items").get(0).getAsJsonObject().addProperty("nextQuestionId", "14");
		ActivityController<InvestigationDoingActivity> c = begin("101", false);
		InvestigationDoingActivity a = c.get();
		tap(a, 110000);
		next(c);
		check(a, 150000);
		next(c);
		assertTrue(question(a).startsWith("4、"));
		tap(a, R.id.pre);
		follow(c);
		tap(a, R.id.pre);
		follow(c);
		// now through the first question's jump to the third, then on to the fourth
		tap(a, 130000);
		next(c);
		blank(a, 190000).setText("华为");
		blank(a, 190001).setText("微信");
		next(c);
		assertTrue(question(a).startsWith("4、"));
		tap(a, R.id.pre);
		follow(c);
		// From 4, previous goes to 3, the path actually taken on this pass, not to 2 from the
		// earlier pass.
		assertTrue(question(a), question(a).startsWith("3、"));
	}

	@Test
	public void requiredAnswersAreRefusedWhenEmpty() {
		Backend.signIn(server, "1001");
		ActivityController<InvestigationDoingActivity> c = begin("101", false);
		InvestigationDoingActivity a = c.get();
		assertEquals(MUST, refused(c));
		// This choice comes with a text box, so choosing it without typing gives INPUT, not MUST.
		tap(a, 140000);
		assertEquals(INPUT, refused(c));
		tap(a, 110000);
		next(c);
		assertEquals(MUST, refused(c));
		check(a, 160000);
		next(c);
		blank(a, 190000).setText("华为");
		// Filling one of the two blanks is not enough.
		assertEquals(INPUT, refused(c));
		blank(a, 190001).setText("微信");
		next(c);
		assertEquals(INPUT, refused(c));
		type(a, 200000, "没有");
		next(c);
		check(a, 2100000, 2200001);
		// The matrix is refused until each of its rows has a choice.
		assertEquals(MUST, refused(c));
		check(a, 2200002);
		next(c);
		rank(a, "价格", 1);
		rank(a, "性能", 2);
		// Two of the three items ranked is refused here, while the last question accepts two
		// ranks.
		assertEquals(MUST, refused(c));
		rank(a, "外观", 3);
		next(c);
		rank(a, "相机", 1);
		assertEquals(MUST, refused(c));
		rank(a, "信号", 2);
		assertEquals(InvestigationEndActivity.class.getName(), next(c).getComponent().getClassName());
	}

	@Test
	public void answersKeepTheirLimits() {
		Backend.signIn(server, "1001");
		ActivityController<InvestigationDoingActivity> c = begin("101", false);
		InvestigationDoingActivity a = c.get();
		tap(a, 140000);
		type(a, 140000 * 2 - 1999, repeat(451));
		// 451 characters is refused, and exactly 450 passes on the next step.
		assertEquals("最多输入450个字", refused(c));
		type(a, 140000 * 2 - 1999, repeat(450));
		next(c);
		check(a, 150000, 160000, 170000);
		// check only sets boxes, so the third one is cleared by hand below before moving on.
		assertEquals("本题最多选择2项", refused(c));
		((CompoundButton) a.findViewById(170000)).setChecked(false);
		next(c);
		blank(a, 190000).setText(repeat(300));
		blank(a, 190001).setText(repeat(149));
		// 300 + 149 typed characters is refused although that is under 450, while 300 + 148
		// passes. The total check therefore counts more than the typed characters alone.
		assertEquals("所有填空合计最多输入450个字", refused(c));
		blank(a, 190001).setText(repeat(148));
		next(c);
		type(a, 200000, repeat(451));
		assertEquals("最多输入450个字", refused(c));
		type(a, 200000, repeat(450));
		next(c);
		// Reaching question 5 shows that all four limited answers were accepted.
		assertEquals("5、请评价以下方面", question(c.get()));
	}

	@Test
	public void aJumpToAnEndMarkerEndsTheSurvey() {
		// The survey's author lets the first ticked choice of question 2 end the survey ("2" marks the end).
		JsonObject q12 = server.store.find("subjects", "id", "101").getAsJsonArray("question").get(1).getAsJsonObject();
		q12.getAsJsonArray("items").get(0).getAsJsonObject().addProperty("nextQuestionId", "2");
		Backend.signIn(server, "1001");
		ActivityController<InvestigationDoingActivity> c = begin("101", false);
		tap(c.get(), 110000);
		next(c);
		// The boxes are ticked in reverse order, yet the sheet below lists 150000 first, in option
		// order.
		check(c.get(), 160000, 150000);
		// The end screen follows question 2 directly, and the sheet holds only the two questions
		// answered.
		assertEquals(InvestigationEndActivity.class.getName(), next(c).getComponent().getClassName());
		assertEquals("11/: 110000=\n12/: 150000= 160000=\n", sheet());
	}

	@Test
	public void matrixChoicesArePairedWithTheColumnsAsShown() {
		// The author's items arrive with the last column first; the columns show in their order (no).
		JsonObject q15 = server.store.find("subjects", "id", "101").getAsJsonArray("question").get(4).getAsJsonObject();
		JsonArray items = new JsonArray();
		// The reordered array is item 4 followed by items 0 to 3 and replaces the stored one.
		items.add(q15.getAsJsonArray("items").get(4));
		for (int i = 0; i < 4; i++) {
			items.add(q15.getAsJsonArray("items").get(i));
		}
		q15.add("items", items);
		Backend.signIn(server, "1001");
		ActivityController<InvestigationDoingActivity> c = begin("101", false);
		InvestigationDoingActivity a = c.get();
		tap(a, 130000);
		next(c);
		blank(a, 190000).setText("华为");
		blank(a, 190001).setText("微信");
		next(c);
		type(a, 200000, "没有");
		next(c);
		// The first child of the matrix's header row shows the column text.
		assertEquals("满意", ((TextView) ((ViewGroup) a.currLinearLayout.getChildAt(1)).getChildAt(0)).getText().toString());
		check(a, 2100000, 2200001, 2200002);
		next(c);
		// The question screen's static answer is read because the end screen has not yet been
		// opened to submit. Rows 210000, 220000 and 220000 are paired with 230000, 240000 and
		// 250000 in the order shown.
		assertTrue(sheet(InvestigationDoingActivity.answer).endsWith("15/6: 210000=230000 220000=240000 220000=250000\n"));
	}

	@Test
	public void theCountdownHoldsEachQuestionFiveSeconds() {
		Backend.signIn(server, "1001");
		long begun = System.currentTimeMillis();
		ActivityController<InvestigationDoingActivity> c = begin("101", true);
		Button next = c.get().findViewById(R.id.next);
		assertEquals("倒计时 5", next.getText().toString());
		assertFalse(next.isEnabled());
		Backend.waitFor("the countdown", next::isEnabled);
		// At least 4500 ms of real time has to pass; the margin allows for wall-clock jitter below
		// five seconds.
		assertTrue(System.currentTimeMillis() - begun >= 4500);
		assertEquals("下一题", next.getText().toString());
		tap(c.get(), 110000);
		next(c);
		// Back while the second question counts down: the first counts its five seconds anew, no faster.
		Backend.waitFor("the second countdown", () -> next.getText().toString().equals("倒计时 4"));
		begun = System.currentTimeMillis();
		tap(c.get(), R.id.pre);
		follow(c);
		Backend.waitFor("the countdown", next::isEnabled);
		assertTrue(System.currentTimeMillis() - begun >= 4500);
	}

	@Test
	public void anAnswerSheetEarnsThePointsOnceAndShowsTheEndAd() {
		Backend.signIn(server, "1001");
		ActivityController<InvestigationDoingActivity> c = begin("106", false);
		tap(c.get(), 120000);
		Intent end = next(c);
		AdManager ads = AdManager.getInstance(c.get());
		// The queue is cleared first so that the single TYPE_END ad pushed below is the one the
		// end screen can show.
		ads.clear();
		AdManager.AD ad = new AdManager.AD();
		ad.type = AdManager.TYPE_END;
		ad.img = server.url("/pic/survey.png");
		ad.url = server.url("/hot/1.html");
		ads.pushAd(ad);
		// Opening the end screen with the intent from the last next is the step that submits the
		// sheet and loads the result.
		InvestigationEndActivity page = open(InvestigationEndActivity.class, end);
		Backend.waitFor("the result", () -> page.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		assertEquals("答题成功，感谢您的参与！获得10积分", text(page, R.id.result));
		assertEquals(View.VISIBLE, page.findViewById(R.id.investigation_end_ad).getVisibility());
		// The user's stored jf reads 510 once the ten points shown in the result are added.
		assertEquals("510", server.store.find("users", "id", "1001").get("jf").getAsString());
		JsonObject taken = server.store.list("participations").get(3).getAsJsonObject();
		assertEquals("106", taken.get("subjectId").getAsString());
		// The stored answer has an empty questionType and an empty textContent for a plain single
		// choice.
		assertEquals("[{\"questionId\":\"42\",\"questionType\":\"\",\"items\":[{\"itemId\":\"120000\",\"textContent\":\"\"}]}]",
				taken.get("questions").toString());
		page.onUpClicked(null);
		// onUpClicked sends this refresh broadcast and finishes the page; get(0) is the first
		// broadcast sent in this test.
		assertEquals("com.lordanix.xqwoffice.Investigationrefresh",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		assertTrue(page.isFinishing());

		// With no ad queued, the second opening of the same intent shows the already-taken result,
		// no ad, and an unchanged score of 510.
		ads.clear();
		InvestigationEndActivity again = open(InvestigationEndActivity.class, end);
		Backend.waitFor("the result", () -> again.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		assertEquals("您已参与过该调查", text(again, R.id.result));
		assertEquals(View.GONE, again.findViewById(R.id.investigation_end_ad).getVisibility());
		assertEquals("510", server.store.find("users", "id", "1001").get("jf").getAsString());
	}

	@Test
	public void endedSurveysAndTheBannerFollowTheServer() {
		// The banner is hidden in the store before the start page loads, so the page reads the
		// hidden flag.
		server.store.list("surveyBanner").get(0).getAsJsonObject().addProperty("isShow", "0");
		InvestigationStartActivity signedOut = startPage("101");
		signedOut.findViewById(R.id.begin).performClick();
		// Without a sign-in, begin leads to the login screen instead of the survey.
		assertEquals(LoginActivity.class.getName(), started(signedOut).getComponent().getClassName());
		assertEquals(View.GONE, signedOut.findViewById(R.id.bander).getVisibility());

		Backend.signIn(server, "1001");
		InvestigationStartActivity ended = startPage("103");
		ended.findViewById(R.id.begin).performClick();
		assertEquals("本次调查已结束",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
		// The ended-survey dialog starts no screen.
		assertNull(started(ended));

		// A survey that ends while it is being answered refuses the answer sheet and gives no points.
		ActivityController<InvestigationDoingActivity> c = begin("106", false);
		tap(c.get(), 110000);
		Intent end = next(c);
		// The status changes after the answers are given but before the end screen submits them,
		// so the submission is refused and the score stays at 500.
		server.store.find("subjects", "id", "106").addProperty("status", "2");
		InvestigationEndActivity page = open(InvestigationEndActivity.class, end);
		Backend.waitFor("the result", () -> page.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		assertEquals("该调查已结束", text(page, R.id.result));
		assertEquals("500", server.store.find("users", "id", "1001").get("jf").getAsString());
	}
}
