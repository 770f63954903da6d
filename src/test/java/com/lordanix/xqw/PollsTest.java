/*
 * Drives the poll screens under Robolectric against the server Backend starts, and checks both
 * what they show and what the server's store holds afterwards. Public static helpers open screens
 * and follow the intent a screen starts. They also lay lists out so their rows exist as views, and
 * post JSON straight to the server to create polls or vote as other users would. Tests usually
 * create data through these helpers, then open my polls. Each step hands its started intent to the
 * next: next reads the intent and open starts the screen it names.
 */
package com.lordanix.xqw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lordanix.xqw.controll.vote.NewListViewCheckBoxActivity;
import com.lordanix.xqw.utils.AddVoteBean;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Polls: creating one, my polls, a poll's results and ending it, the poll menu. */
@RunWith(RobolectricTestRunner.class)
public class PollsTest {

	// ---- helpers, also used by controll.vote.VoteTest ----

	/** Starts the screen the intent names, as the system would. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() takes the screen through create, start and resume and makes it visible, so its
		// views can be clicked straight away.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The next screen the activity started, once it has started one. */
	public static Intent next(Activity from) {
		// The wait only peeks, so it consumes nothing; getNextStartedActivity then takes the
		// intent off the queue, so a later call waits for a newer start.
		Backend.waitFor("a screen started by " + from.getLocalClassName(),
				() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** Lays the screen out tall enough that every list row is a child view. */
	public static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// A ListView builds child views only for rows that fit on screen; an exact 480 by 6000
		// layout leaves room for every row these tests use.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 6000);
	}

	/** The row view at the list position (headers count). */
	public static View row(ListView list, int position) {
		layout((Activity) list.getContext());
		// Child 0 is the first visible position, so the position is shifted by it: position 5 with
		// first visible 2 is child 3.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + position, row);
		return row;
	}

	public static void clickRow(ListView list, int position) {
		// Goes through performItemClick so the list's item listener gets the row, its position and
		// its adapter id as on a real tap.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
	}

	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Posts a JSON body to the stand-in server as the app does, e.g. another device voting. */
	public static JsonObject post(String path, String json) {
		try {
			// setDoOutput(true) makes the connection send a POST carrying the body written below.
			HttpURLConnection c = (HttpURLConnection) new URL(Constants.DOMAIN + path).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			// Reading the response completes the request, and the reply must be a JSON object.
			return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
					.getAsJsonObject();
		} catch (Exception e) {
			// Any network or parse failure fails the test with its cause attached.
			throw new AssertionError(e);
		}
	}

	/** The user votes for the options through android/subjectSubmit. */
	public static JsonObject vote(String pollId, String userId, String... itemIds) {
		StringBuilder items = new StringBuilder();
		// Builds one item per option id, comma separated; vote("9", "1001", "901") posts a single
		// question with id 90 holding one item, 901.
		for (String itemId : itemIds)
			items.append(items.length() == 0 ? "" : ",").append("{\"itemId\":\"" + itemId + "\",\"textContent\":\"\"}");
		return post("android/subjectSubmit?apiKey=YOUR_API_KEY", "{\"id\":\"" + pollId + "\",\"userId\":\"" + userId
				+ "\",\"userType\":\"1\",\"questions\":[{\"questionId\":\"" + pollId + "0\",\"items\":[" + items + "]}]}");
	}

	/** The user creates a text poll through ios/createVote; gives its id. */
	public static String createPoll(String userId, String title, String... options) {
		StringBuilder items = new StringBuilder();
		// createPoll("1002", "T", "是", "否") posts a type 1 poll with the items {"itemName":"是"}
		// and {"itemName":"否"}.
		for (String option : options)
			items.append(items.length() == 0 ? "" : ",").append("{\"itemName\":\"" + option + "\"}");
		JsonObject reply = post("ios/createVote?apiKey=YOUR_API_KEY&voteImage=yes", "{\"title\":\"" + title
				+ "\",\"overview\":\"\",\"userId\":\"" + userId + "\",\"type\":\"1\",\"items\":[" + items + "]}");
		// A non-zero code fails here, with the whole reply as the message.
		assertEquals(reply.toString(), 0, reply.get("code").getAsInt());
		return reply.get("id").getAsString();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The polls the user created, oldest first. */
	private static List<JsonObject> pollsOf(StubServer server, String userId) {
		List<JsonObject> polls = new ArrayList<>();
		for (JsonElement e : server.store.list("subjects")) {
			JsonObject s = e.getAsJsonObject();
			// tradeId 3 marks the subjects that are polls; the same 3 is what the comment screen
			// receives in the menu test.
			if ("3".equals(s.get("tradeId").getAsString()) && userId.equals(s.get("userId").getAsString()))
				polls.add(s);
		}
		return polls;
	}

	private static String items(JsonObject poll, String field) {
		StringBuilder names = new StringBuilder();
		// Only the first question is read, since the polls made here have one; for the text poll,
		// items(poll, "itemName") gives 面,饭,粥.
		for (JsonElement e : poll.getAsJsonArray("question").get(0).getAsJsonObject()
				.getAsJsonArray("items"))
			names.append(names.length() == 0 ? "" : ",").append(e.getAsJsonObject().get(field).getAsString());
		return names.toString();
	}

	private static void typeOption(ListView options, int position, String name) {
		((EditText) row(options, position).findViewById(R.id.editText1)).setText(name);
	}

	/** Opens "create a poll" from my polls. */
	private static MyAddVoteActivity createFromMyPolls() {
		// Opened with userStatus 3; the create button is found by its vote_add text, and the
		// screen it starts is opened from that intent.
		MyVoteListActivity mine = open(MyVoteListActivity.class,
				new Intent(app(), MyVoteListActivity.class).putExtra("userStatus", 3));
		Backend.withText(mine.getWindow().getDecorView(), mine.getString(R.string.vote_add)).performClick();
		return open(MyAddVoteActivity.class, next(mine));
	}

	@Test
	public void createsATextPoll() {
		StubServer server = Backend.start();
		Backend.signIn(server, "1001");
		MyAddVoteActivity add = createFromMyPolls();
		ListView options = add.findViewById(R.id.listView1);
		((EditText) add.findViewById(R.id.editTextTitle)).setText("午饭吃什么");
		((EditText) add.findViewById(R.id.editTextContext)).setText("可以多选");
		// After radio1 the poll is stored with allowMulti true, as asserted below.
		add.findViewById(R.id.radio1).performClick();
		// The form starts with two option rows, and button1 adds a third, lettered C.
		add.findViewById(R.id.button1).performClick();
		typeOption(options, 0, "面");
		typeOption(options, 1, "饭");
		typeOption(options, 2, "粥");
		assertEquals("C", text(row(options, 2), R.id.textView1));
		// sublayout is the submit control; on success the screen starts my polls with userStatus
		// 3.
		add.findViewById(R.id.sublayout).performClick();

		Intent mine = next(add);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		assertEquals(MyVoteListActivity.class.getName(), mine.getComponent().getClassName());
		assertEquals(3, mine.getIntExtra("userStatus", 0));
		JsonObject poll = pollsOf(server, "1001").get(0);
		assertEquals("午饭吃什么", poll.getAsJsonObject("survey").get("title").getAsString());
		assertEquals("可以多选", poll.getAsJsonObject("survey").get("desc").getAsString());
		assertEquals("1", poll.get("voteType").getAsString());
		assertEquals("true", poll.getAsJsonArray("question").get(0).getAsJsonObject().getAsJsonObject("info")
				.get("allowMulti").getAsString());
		assertEquals("面,饭,粥", items(poll, "itemName"));
		ListView list = open(MyVoteListActivity.class, mine).findViewById(R.id.mylist);
		Backend.waitFor("my polls", () -> list.getVisibility() == View.VISIBLE);
		// Position 0 of this list is not a poll, so the newest poll is row 1.
		assertEquals("午饭吃什么", text(row(list, 1), R.id.title));
	}

	@Test
	public void createsAPicturePollWithThePicturesTakenAndPicked() throws Exception {
		StubServer server = Backend.start();
		Backend.signIn(server, "1001");
		// the phone has an SD card: the screen keeps the pictures there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MyAddVoteActivity add = createFromMyPolls();
		ListView options = add.findViewById(R.id.listView1);
		((EditText) add.findViewById(R.id.editTextTitle)).setText("哪只猫最可爱");
		typeOption(options, 0, "橘猫");
		typeOption(options, 1, "黑猫");
		byte[] png = PollsTest.class.getResourceAsStream("/pic/option_a.png").readAllBytes();
		// option A: a photo taken with the camera, written where the menu asked
		pictureMenu(add, options, 0).findViewById(R.id.btn_take_photo).performClick();
		// The menu's camera button starts ACTION_IMAGE_CAPTURE for a result. The test plays the
		// camera: it writes the PNG to the EXTRA_OUTPUT path and answers RESULT_OK with no data,
		// so the screen has to read the file it named.
		ShadowActivity.IntentForResult camera = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Files.write(Paths.get(((Uri) camera.intent
				.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), png);
		shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// option B: a picture picked from the gallery
		pictureMenu(add, options, 1).findViewById(R.id.btn_pick_photo).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Registers the PNG behind the content Uri, so when the screen opens the picked Uri it
		// reads these bytes.
		shadowOf(add.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png));
		shadowOf(add).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		shadowOf(add).clearNextStartedActivities(); // the camera and the gallery: the next start is the submit's
		add.findViewById(R.id.sublayout).performClick();

		Intent mine = next(add);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals(MyVoteListActivity.class.getName(), mine.getComponent().getClassName());
		JsonObject poll = pollsOf(server, "1001").get(0);
		// voteType 2 marks a picture poll; the text poll above is stored with 1.
		assertEquals("2", poll.get("voteType").getAsString());
		assertEquals("橘猫,黑猫", items(poll, "itemName"));
		String id = poll.get("id").getAsString();
		// Uploaded pictures are named after the poll id and the option's place counted from 1, so
		// option A gets _1.png and option B _2.png.
		assertEquals("/upload/" + id + "_1.png,/upload/" + id + "_2.png", items(poll, "img"));
		HttpURLConnection picture = (HttpURLConnection) new URL(Constants.PIC_DOMAIN + "/upload/"
				+ id + "_2.png").openConnection();
		// The second picture can be fetched with a non-empty body, so the upload carried its
		// bytes.
		assertEquals(200, picture.getResponseCode());
		assertTrue(picture.getInputStream().readAllBytes().length > 0);
	}

	/** Taps an option's picture button and gives the menu that pops up. */
	private static View pictureMenu(MyAddVoteActivity add, ListView options, int position) {
		// The picture button opens a popup window, and the last view the window manager holds is
		// that popup.
		row(options, position).findViewById(R.id.imageView1).performClick();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
				add.getSystemService(Context.WINDOW_SERVICE))).getViews();
		return windows.get(windows.size() - 1);
	}

	@Test
	public void createChecksTitleOptionsAndPictures() {
		StubServer server = Backend.start();
		Backend.signIn(server, "1001");
		MyAddVoteActivity add = createFromMyPolls();
		ListView options = add.findViewById(R.id.listView1);
		View submit = add.findViewById(R.id.sublayout);
		// With no title, the check stops at the title before any option is looked at.
		submit.performClick();
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.editTextTitle)).setText("标题");
		typeOption(options, 0, "一");
		submit.performClick();
		// Typing one option of the two rows still fails this check.
		assertEquals("请添加选项题目", ShadowToast.getTextOfLatestToast());
		// at most 14 options
		for (int i = 2; i < 14; i++)
			add.findViewById(R.id.button1).performClick();
		// The adapter holds one entry beyond the options, hence the -1: twelve presses on top of
		// the starting two give 14 options, and row 13 is lettered N, the fourteenth letter.
		assertEquals(14, options.getAdapter().getCount() - 1);
		assertEquals("N", text(row(options, 13), R.id.textView1));
		// A fifteenth press is refused with a toast and adds nothing.
		add.findViewById(R.id.button1).performClick();
		assertEquals("最多支持14个选项", ShadowToast.getTextOfLatestToast());
		assertEquals(14, options.getAdapter().getCount() - 1);
		// a picture for every option or for none
		List<AddVoteBean> beans = new ArrayList<>();
		for (int i = 0; i < 14; i++)
			beans.add((AddVoteBean) options.getAdapter().getItem(i));
		// Only option A gets a picture path, which the every-or-none picture check refuses.
		beans.get(0).setImagePath("/sdcard/xqw/addcompression/0image.png");
		submit.performClick();
		assertEquals("请添加图片", ShadowToast.getTextOfLatestToast());
		// the delete dialog: unticked it drops only the picture, ticked the whole option
		row(options, 0).findViewById(R.id.button2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		assertEquals("", beans.get(0).getImagePath());
		// Deletes from the last row upwards, so removing a row never shifts a row still to be
		// deleted; the ticked box makes each delete drop the whole option.
		for (int i = 13; i >= 1; i--) {
			row(options, i).findViewById(R.id.button2).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			((CompoundButton) dialog.findViewById(R.id.checkBox1)).setChecked(true);
			dialog.findViewById(R.id.ok_btn).performClick();
		}
		assertEquals(1, options.getAdapter().getCount() - 1);
		// one option is too few: the server refuses and the screen shows why
		submit.performClick();
		// One option passes the screen's own checks and is sent, so the refusal comes from the
		// server and has to be waited for; the screen stays open.
		Backend.waitFor("the refusal", () -> "投票选项为2到14个".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(pollsOf(server, "1001").isEmpty());
		assertFalse(add.isFinishing());
	}

	/** My polls as the personal centre opens it (no extras), once its list has loaded. */
	private static MyVoteListActivity myPolls(Intent intent) {
		MyVoteListActivity mine = open(MyVoteListActivity.class, intent);
		ListView list = mine.findViewById(R.id.mylist);
		Backend.waitFor("my polls", () -> list.getVisibility() == View.VISIBLE);
		return mine;
	}

	private static String footer(ListView list) {
		// The footer is the last position, and its text tells whether more pages are left.
		return text(row(list, list.getCount() - 1), R.id.foottext);
	}

	private static void pullDown(ListView list) {
		// Scrolls to the top first so the drag starts with the list at position 0, then drags from
		// y 10 down to y 900 and lets go.
		list.setSelection(0);
		layout((Activity) list.getContext());
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int i = 0; i < 2; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 900, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 900, 0));
	}

	@Test
	public void myPollsHasOpenAndEndedTabsPagesAndPullToRefresh() {
		StubServer server = Backend.start();
		Backend.signIn(server, "1002");
		String picturePoll = createPoll("1002", "投票1", "是", "否");
		// Marked as a picture poll in the store, so opening it later leads to the picture results.
		server.store.find("subjects", "id", picturePoll).addProperty("voteType", "2");
		for (int i = 2; i <= 11; i++)
			createPoll("1002", "投票" + i, "是", "否");
		String ended = createPoll("1002", "已结束的投票", "是", "否");
		// Status 4 ends the poll, moving it from the open tab to the ended tab.
		post("api/updateVoteStatus?apiKey=YOUR_API_KEY&subjectId=" + ended + "&status=4", "{\"userId\":\"1002\"}");

		ActivityController<MyVoteListActivity> screen = Robolectric.buildActivity(MyVoteListActivity.class,
				new Intent(app(), MyVoteListActivity.class)).setup();
		MyVoteListActivity mine = screen.get();
		ListView list = mine.findViewById(R.id.mylist);
		Backend.waitFor("my polls", () -> list.getVisibility() == View.VISIBLE);
		// There are 11 open polls, newest first, in pages of 10; position 0, 投票11 down to 投票2 at
		// positions 1 to 10, and the footer at 11 make 12.
		assertEquals(12, list.getCount());
		assertEquals("投票11", text(row(list, 1), R.id.title));
		assertEquals(mine.getString(R.string.gengduo), footer(list));
		// Tapping the footer loads page 2, so 投票1 takes position 11 and the footer moves to 12,
		// now with the no-more text.
		row(list, 11).performClick();
		Backend.waitFor("page 2", () -> list.getCount() == 13);
		assertEquals("投票1", text(row(list, 11), R.id.title));
		assertEquals(mine.getString(R.string.info054), footer(list));
		// pull-to-refresh brings a new poll to the top
		createPoll("1002", "新投票", "是", "否");
		pullDown(list);
		Backend.waitFor("the new poll", () -> "新投票".equals(text(row(list, 1), R.id.title)));
		// a text poll opens its results, a picture poll the picture results
		clickRow(list, 2);
		Intent text = next(mine);
		assertEquals(MyListViewCheckBoxNoImageActivity.class.getName(), text.getComponent().getClassName());
		assertEquals(3, text.getIntExtra("userStatus", 0));
		// After the refresh there are 12 open polls; page 2 adds 投票2 and 投票1, so the count is 14
		// and 投票1, the picture poll, sits at position 12.
		row(list, 11).performClick();
		Backend.waitFor("page 2", () -> list.getCount() == 14);
		clickRow(list, 12);
		Intent picture = next(mine);
		assertEquals(ShowListViewCheckBoxActivity.class.getName(), picture.getComponent().getClassName());
		assertEquals(picturePoll, picture.getStringExtra("id"));
		// back from the results: the list reloads from page 1
		screen.pause().resume();
		Backend.waitFor("page 1 again", () -> list.getCount() == 12 && "新投票".equals(text(row(list, 1), R.id.title)));
		// the ended tab
		mine.findViewById(R.id.investigation_no_asked).performClick();
		// The header, the one ended poll and the footer make 3.
		Backend.waitFor("the ended polls", () -> list.getVisibility() == View.VISIBLE && list.getCount() == 3);
		assertEquals("已结束的投票", text(row(list, 1), R.id.title));
		// left with Back and opened again: the same tab, highlighted
		MyVoteListActivity again = myPolls(new Intent(app(), MyVoteListActivity.class));
		assertEquals(View.VISIBLE, again.findViewById(R.id.investigation_no_asked_line).getVisibility());
		assertEquals("已结束的投票", text(row(again.findViewById(R.id.mylist), 1), R.id.title));
		Backend.withText(again.getWindow().getDecorView(), again.getString(R.string.vote_back)).performClick();
		assertEquals(View.VISIBLE, myPolls(new Intent(app(), MyVoteListActivity.class))
				.findViewById(R.id.investigation_asked_line).getVisibility());
	}

	/**
	 * Lisi's poll with two votes, opened from her open polls, ended with "adopt and end"; gives the
	 * results screen after checking the counts and that the ended poll has moved to the ended tab.
	 */
	private static Activity resultsAndEnd(boolean pictures, Class<? extends Activity> resultsScreen) {
		StubServer server = Backend.start();
		Backend.signIn(server, "1002");
		String id = createPoll("1002", "周末去哪", "公园", "商场", "图书馆");
		if (pictures) {
			// Turned into a picture poll in the store, with each option given the test's PNG path,
			// so the picture results screen is chosen.
			JsonObject poll = server.store.find("subjects", "id", id);
			poll.addProperty("voteType", "2");
			for (JsonElement item : poll.getAsJsonArray("question").get(0).getAsJsonObject()
					.getAsJsonArray("items"))
				item.getAsJsonObject().addProperty("img", "/pic/option_a.png");
		}
		// The votes name options as the poll id followed by 01 and 02, so 1001 picks the first
		// option, 1002 the second, and the third gets none.
		vote(id, "1001", id + "01");
		vote(id, "1002", id + "02");
		MyVoteListActivity mine = myPolls(new Intent(app(), MyVoteListActivity.class).putExtra("userStatus", 3));
		clickRow(mine.findViewById(R.id.mylist), 1);
		Intent intent = next(mine);
		assertEquals(resultsScreen.getName(), intent.getComponent().getClassName());
		Activity results = open(resultsScreen, intent);
		ListView options = results.findViewById(android.R.id.list);
		Backend.waitFor("the results", () -> options.getAdapter() != null && options.getAdapter().getCount() == 3);
		assertEquals("周末去哪", text(results.getWindow().getDecorView(), R.id.title));
		for (int i = 0; i < 3; i++) {
			View row = row(options, i);
			// With two votes in all, the first two options show 1/2 and the third 0/2.
			assertEquals(i < 2 ? "1/2" : "0/2", text(row, R.id.dailyName));
			// On a 480-pixel-wide screen a half share gives 480 / 2 * 0.7 = 168, with the integer
			// halving done before the 0.7.
			TextView bar = row.findViewById(R.id.processBar);
			// Each row's bar takes the colour at its own index in PROCESSBAR_VOTE_COLOR.
			assertEquals(Constants.PROCESSBAR_VOTE_COLOR[i], shadowOf(bar.getBackground()).getCreatedFromResId());
			// the bar is set to 0.7 of the screen width times the option's share
			assertEquals(i < 2 ? (int) (app().getResources().getDisplayMetrics().widthPixels / 2 * 0.7) : 0,
					bar.getMaxWidth());
		}
		Button end = results.findViewById(R.id.btn_vote);
		assertEquals("采纳并结束", end.getText().toString());
		// Ending stores status 4 and goes back to my polls with CLEAR_TOP and userStatus 3.
		end.performClick();
		Intent back = next(results);
		assertEquals("4", server.store.find("subjects", "id", id).get("status").getAsString());
		assertEquals(MyVoteListActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals(3, back.getIntExtra("userStatus", 0));
		MyVoteListActivity refreshed = myPolls(back);
		ListView list = refreshed.findViewById(R.id.mylist);
		// Only the header and footer remain, because the poll has left the open tab.
		assertEquals(2, list.getCount());
		refreshed.findViewById(R.id.investigation_no_asked).performClick();
		Backend.waitFor("the ended polls", () -> list.getVisibility() == View.VISIBLE && list.getCount() == 3);
		assertEquals("周末去哪", text(row(list, 1), R.id.title));
		clickRow(list, 1);
		Activity ended = open(resultsScreen, next(refreshed));
		// An ended poll's results hide subBtn.
		assertEquals(View.GONE, ended.findViewById(R.id.subBtn).getVisibility());
		// Back returns my polls to the open tab, which would otherwise be remembered for the next
		// opening.
		Backend.withText(refreshed.getWindow().getDecorView(), refreshed.getString(R.string.vote_back)).performClick();
		return results;
	}

	@Test
	public void aTextPollsResultsAndEndingIt() {
		resultsAndEnd(false, MyListViewCheckBoxNoImageActivity.class);
	}

	@Test
	public void aPicturePollsResultsAndEndingIt() {
		ListView options = resultsAndEnd(true, ShowListViewCheckBoxActivity.class).findViewById(android.R.id.list);
		// The option pictures load after the rows, so this waits for the third row's image.
		Backend.waitFor("the option pictures", () -> ((ImageView) row(options, 2).findViewById(R.id.img))
				.getDrawable() != null);
	}

	@Test
	public void thePollMenuFavouritesCommentsAndShares() {
		StubServer server = Backend.start();
		Backend.signIn(server, "1001");
		NewListViewCheckBoxActivity poll = open(
				NewListViewCheckBoxActivity.class,
				new Intent(app(), NewListViewCheckBoxActivity.class).putExtra("id", "301"));
		// Poll 301 is opened by id, and its title appearing shows it has loaded.
		Backend.waitFor("the poll", () -> "你最喜欢的季节".equals(text(poll.getWindow().getDecorView(), R.id.title)));
		Backend.withText(poll.getWindow().getDecorView(), poll.getString(R.string.vote_menu)).performClick();
		Intent menu = next(poll);
		assertEquals(TopRightDialogActivity.class.getName(), menu.getComponent().getClassName());
		assertEquals("301", menu.getStringExtra("subjectId"));
		assertEquals("你最喜欢的季节", menu.getStringExtra("title"));

		// Each menu choice is tried on a fresh menu opened from the same intent, since a choice
		// leaves or closes the menu.
		TopRightDialogActivity comment = open(TopRightDialogActivity.class, menu);
		comment.findViewById(R.id.commentlayout).performClick();
		Intent comments = next(comment);
		assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("301", comments.getStringExtra("subjectId"));
		assertEquals("3", comments.getStringExtra("tradeId"));
		TopRightDialogActivity share = open(TopRightDialogActivity.class, menu);
		share.findViewById(R.id.sharelayout).performClick();
		Intent sharing = next(share);
		assertEquals(ShareActivity.class.getName(), sharing.getComponent().getClassName());
		assertEquals("你最喜欢的季节", sharing.getStringExtra("title"));
		assertEquals(Constants.PIC_DOMAIN + "/xqwwap/vote/301", sharing.getStringExtra("targetUrl"));
		// favourite: asks api/addFavorite and closes the menu
		TopRightDialogActivity favourite = open(TopRightDialogActivity.class, menu);
		favourite.findViewById(R.id.collectlayout).performClick();
		// The favourite closes the menu only once the server has answered, so this waits for it to
		// finish.
		Backend.waitFor("the favourite's answer", favourite::isFinishing);
		TopRightDialogActivity outside = open(TopRightDialogActivity.class, menu);
		// A tap on the outer layout closes the menu at once, with no request.
		outside.findViewById(R.id.main_dialog_layout).performClick();
		assertTrue(outside.isFinishing());
		// signed out, a favourite asks to log in first
		PreferenceUtil.saveValue(app(), "SZXQWConfig", app().getString(R.string._userid), "");
		TopRightDialogActivity signedOut = open(TopRightDialogActivity.class, menu);
		signedOut.findViewById(R.id.collectlayout).performClick();
		assertEquals(LoginActivity.class.getName(), next(signedOut).getComponent().getClassName());
	}
}
