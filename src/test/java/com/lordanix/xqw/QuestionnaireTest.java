/*
 * Exercises the questionnaire-authoring screens under Robolectric: the list of my questionnaires,
 * creation, the question list with swipe-to-delete and publishing, the editor for each question
 * type, and editing. Before each test it calls Backend.start and signs in as ME. Helpers such as
 * create, question and post call the server's HTTP API at Constants.DOMAIN directly to seed data,
 * the screens are opened with open and next, and the outcome is read back from the store's
 * "subjects" records. The list helpers rows, entity and row allow for one leading row and a footer
 * row in the questionnaire list's adapter. startPageReads passes a stored record to the survey
 * start page's parser by reflection, which shows that authored questionnaires can be taken.
 */
package com.lordanix.xqw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lordanix.entity.QuestionnaireEntity;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import stubserver.StubServer;

/** Creating questionnaires from the survey tab: my questionnaires, create, manage and publish, each question type, edit. */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {
	/**
	 * The user every test signs in as and passes as userId to the API.
	 */
	static final String ME = "1001";
	StubServer server;

	@Before
	public void setUp() {
		server = Backend.start();
		Backend.signIn(server, ME);
	}

	@Test
	public void myQuestionnairesPageOnAndRefreshFromTheSurveyTab() {
		// Eleven questionnaires fill a first page of ten and leave one for the second page.
		for (int i = 1; i <= 11; i++)
			create("问卷" + i);
		InvestigationActivity tab = open(InvestigationActivity.class, null);
		tab.findViewById(R.id.my_questionnaire).performClick();
		MyQuestionnaireActivity my = open(MyQuestionnaireActivity.class, next(tab, MyQuestionnaireActivity.class));
		ListView list = my.findViewById(R.id.myquestionnaire_mylist);
		Backend.waitFor("the first page", () -> rows(list) == 10);
		// Newest first: the last one created is at the top.
		assertEquals("问卷11", entity(list, 0).getTitle());
		// The footer is the adapter's last position; its text is gengduo while more pages remain
		// and info054 once the last page has been loaded.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals(my.getString(R.string.gengduo), ((TextView) footer.findViewById(R.id.foottext)).getText().toString());

		footer.performClick();
		// The second page is added below the first rather than replacing it, so the oldest
		// questionnaire ends up at row 10.
		Backend.waitFor("the second page added below", () -> rows(list) == 11);
		assertEquals("问卷11", entity(list, 0).getTitle());
		assertEquals("问卷1", entity(list, 10).getTitle());
		assertEquals(my.getString(R.string.info054), ((TextView) footer.findViewById(R.id.foottext)).getText().toString());

		create("问卷12");
		// A pull-to-refresh reloads only the first page, so the list drops back to ten rows with
		// the newly created one on top.
		pull(list);
		Backend.waitFor("the refreshed first page", () -> rows(list) == 10 && "问卷12".equals(entity(list, 0).getTitle()));
	}

	@Test
	public void eachRowEditsSharesShowsTheResultAndDeletes() throws Exception {
		String published = create("已发布的问卷");
		question(published, "danxuan", "{\"title\":\"喜欢吗\",\"items\":[" + opt("喜欢") + "," + opt("不喜欢") + "]}");
		// Publishing through the API gives the row the 发布中 status; code 1 is the reply the API
		// gives on success.
		assertEquals(1, post("api/releaseSurvey", "userId", ME, "subjectId", published).get("code").getAsInt());
		JsonObject taken = new JsonObject();
		taken.addProperty("subjectId", published);
		taken.addProperty("userId", "1002");
		// A participation record put straight into the store makes the published row's count 1.
		server.store.list("participations").add(taken);
		String draft = create("草稿问卷");

		MyQuestionnaireActivity my = open(MyQuestionnaireActivity.class, null);
		ListView list = my.findViewById(R.id.myquestionnaire_mylist);
		// Two rows: the draft, created last, at index 0 and the published one at index 1.
		Backend.waitFor("the rows", () -> rows(list) == 2);
		View row0 = row(list, 0);
		assertEquals("未发布", text(row0, R.id.myquestionnaire_status));
		assertEquals("发布中", text(row(list, 1), R.id.myquestionnaire_status));
		assertEquals("1", text(row(list, 1), R.id.myquestionnaire_count));

		// Clicking a row opens its bottom bar of actions; idle lets the new layout run before the
		// bar is read.
		row0.performClick();
		idle();
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ll_bottom_bar).getVisibility());
		row(list, 0).findViewById(R.id.myquestionnaire_share_ll).performClick();
		// Sharing a draft is refused with a dialog instead of starting ShareActivity.
		assertEquals("该问卷尚未发布，请发布后再进行分享操作！", text(latestDialog(), R.id.textView1));
		row(list, 0).findViewById(R.id.myquestionnaire_edit_ll).performClick();
		// A draft opens the question page directly, with its subjectId.
		assertEquals(draft, next(my, AddQuestionnaireActivity.class).getStringExtra("subjectId"));

		View row1 = row(list, 1);
		row1.findViewById(R.id.myquestionnaire_share_ll).performClick();
		QuestionnaireEntity p = entity(list, 1);
		assertEquals(p.getShareUrl(), next(my, ShareActivity.class).getStringExtra("targetUrl"));
		// The share URL is served by the server and shows the question title.
		assertTrue(fetch(p.getShareUrl()).contains("喜欢吗"));
		row1.findViewById(R.id.myquestionnaire_result_ll).performClick();
		Intent result = next(my, QuestionsWebView.class);
		// urltype "2" marks the result view; the preview later uses "1".
		assertEquals("2", result.getStringExtra("urltype"));
		assertTrue(fetch(result.getStringExtra("nextUrl")).contains("参与人数：1"));
		row1.findViewById(R.id.myquestionnaire_edit_ll).performClick();
		// Editing a published questionnaire first asks to pause it, and only after confirming is
		// the question page started.
		assertEquals("是否确定先暂停此问卷再编辑？", text(latestDialog(), R.id.textView1));
		confirm();
		assertEquals(published, next(my, AddQuestionnaireActivity.class).getStringExtra("subjectId"));

		// Row 0 is still the draft.
		row(list, 0).findViewById(R.id.myquestionnaire_delete_ll).performClick();
		confirm();
		Backend.waitFor("the row deleted", () -> rows(list) == 1);
		// Deleting removes the record from the store and one row from the list.
		assertNull(server.store.find("subjects", "id", draft));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void createChecksTheNameAndARefusedCreateCanBeTriedAgain() {
		// An empty stored user id makes the survey tab treat the user as signed out, so sending a
		// questionnaire leads to the login screen first.
		PreferenceUtil.saveValue(RuntimeEnvironment.getApplication(), "SZXQWConfig",
				RuntimeEnvironment.getApplication().getString(R.string._userid), "");
		ActivityController<InvestigationActivity> tab = Robolectric.buildActivity(InvestigationActivity.class).setup();
		tab.get().findViewById(R.id.send_questionnaire).performClick();
		next(tab.get(), LoginActivity.class);
		Backend.signIn(server, ME);
		// Pausing and resuming lets the tab read the sign-in again after Backend.signIn.
		tab.pause().resume();
		tab.get().findViewById(R.id.send_questionnaire).performClick();
		CreateQuestionnaireActivity c = open(CreateQuestionnaireActivity.class, next(tab.get(), CreateQuestionnaireActivity.class));
		// A questionnaire with the same title, created through the API, so that the screen's name
		// check finds a duplicate.
		create("旅行调查");

		View button = c.findViewById(R.id.create_questionnaire_btn);
		button.performClick();
		// An empty title is rejected on the screen at once, with no server call, so no wait is
		// needed.
		assertEquals("请输入问卷名称", ShadowToast.getTextOfLatestToast());
		type(c, R.id.create_questionnaire_editTextTitle, "旅行调查");
		button.performClick();
		waitToast("已有同名问卷，请换一个名称");
		// After a refusal the button can be clicked again for another try.
		assertTrue(button.isClickable());

		type(c, R.id.create_questionnaire_editTextTitle, "出行调查");
		type(c, R.id.create_questionnaire_editTextContext, "谢谢参与");
		button.performClick();
		// peek leaves the intent queued, so next can still take it below.
		Backend.waitFor("the question page", () -> shadowOf(c).peekNextStartedActivity() != null);
		Intent add = next(c, AddQuestionnaireActivity.class);
		JsonObject created = server.store.find("subjects", "id", add.getStringExtra("subjectId"));
		assertEquals("出行调查", add.getStringExtra("wenjuanName"));
		assertEquals("谢谢参与", add.getStringExtra("huanyingci"));
		// A new questionnaire is stored with status "6"; after publishing, the manage test expects
		// "3".
		assertEquals("6", created.get("status").getAsString());
		assertEquals("谢谢参与", created.getAsJsonObject("survey").get("desc").getAsString());
	}

	@Test
	public void manageQuestionsListOpenSwipeToDeleteAddAndPublish() throws Exception {
		String id = create("季节调查");
		question(id, "danxuan", "{\"title\":\"最喜欢的季节\",\"items\":[" + opt("春") + "," + opt("夏") + "]}");
		// A fill-in question whose ### marks the blank.
		question(id, "tiankong", "{\"title\":\"我住在###\"}");
		AddQuestionnaireActivity add = open(AddQuestionnaireActivity.class, manage(id, "季节调查"));
		SwipeList list = new SwipeList(add.findViewById(R.id.listView));
		// The adapter count is one more than the number of questions; with no questions it is 2, a
		// hint row plus that extra row.
		Backend.waitFor("the questions", () -> list.lv.getAdapter().getCount() == 3);
		idle();
		assertEquals("欢迎参加本次答题", text(add.getWindow().getDecorView(), R.id.huanyingci));
		assertEquals("1、最喜欢的季节", text(list.lv.getChildAt(0), R.id.tv_name));
		assertEquals(View.VISIBLE, add.findViewById(R.id.sublayout).getVisibility());

		// Position 2 is the extra row after the last question, and tapping it starts nothing.
		list.lv.performItemClick(list.lv.getChildAt(2), 2, 2);
		assertNull(shadowOf(add).getNextStartedActivity());
		// Each question opens the edit screen for its own type: the fill-in at position 1 opens
		// QuestionsFillEditActivity and the single choice at 0 opens QuestionsRadioEditActivity;
		// fillId is kept to check the deletion later.
		list.lv.performItemClick(list.lv.getChildAt(1), 1, 1);
		String fillId = next(add, QuestionsFillEditActivity.class).getStringExtra("questionId");
		list.lv.performItemClick(list.lv.getChildAt(0), 0, 0);
		next(add, QuestionsRadioEditActivity.class);

		list.swipeAndTapMenu(1); // ticked, then cancelled: a later OK alone deletes nothing
		((CheckBox) latestDialog().findViewById(R.id.checkBox1)).setChecked(true);
		latestDialog().findViewById(R.id.cel_btn).performClick();
		// OK without the box ticked deletes nothing and starts no request, so the wait view stays
		// hidden.
		list.swipeAndTapMenu(1);
		latestDialog().findViewById(R.id.ok_btn).performClick();
		assertEquals(View.GONE, add.findViewById(R.id.wait).getVisibility());
		list.swipeAndTapMenu(1);
		// The third swipe, now with the box ticked, deletes the fill-in question.
		confirm();
		Backend.waitFor("the question deleted", () -> list.lv.getAdapter().getCount() == 2);
		JsonArray left = server.store.find("subjects", "id", id).getAsJsonArray("question");
		assertEquals(1, left.size());
		// The one question left must not be the fill-in one that was deleted.
		assertNotEquals(fillId, left.get(0).getAsJsonObject().getAsJsonObject("info").get("questionId").getAsString());

		add.findViewById(R.id.button_question).performClick();
		ChoiceQuestionsActivity choice = open(ChoiceQuestionsActivity.class, next(add, ChoiceQuestionsActivity.class));
		// The sort button in the chooser opens the sort-question editor for the same subject and
		// closes the chooser.
		choice.findViewById(R.id.sort_btn).performClick();
		assertEquals(id, next(choice, QuestionsSortActivity.class).getStringExtra("subjectId"));
		assertTrue(choice.isFinishing());

		add.findViewById(R.id.sublayout).performClick();
		Intent preview = next(add, QuestionsWebView.class);
		assertEquals("1", preview.getStringExtra("urltype"));
		QuestionsWebView web = open(QuestionsWebView.class, preview);
		// The web view loads exactly the preview address that was passed in the intent.
		assertEquals(preview.getStringExtra("nextUrl"), shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		assertTrue(fetch(preview.getStringExtra("nextUrl")).contains("最喜欢的季节"));
		// The report button on the preview publishes the questionnaire, and the screen closes once
		// that succeeds.
		web.findViewById(R.id.questionnaire_report_btn).performClick();
		Backend.waitFor("published", web::isFinishing);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		assertEquals("3", server.store.find("subjects", "id", id).get("status").getAsString());
	}

	@Test
	public void addsSingleWithAPictureMultipleAndSortQuestions() throws Exception {
		String id = create("手机调查");
		// Set before the editor is opened, so the storage state is mounted when the photo option
		// is used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		QuestionsRadioActivity radio = open(QuestionsRadioActivity.class, forSubject(id));
		type(radio, R.id.question_editTextTitle, "你用哪个牌子");
		ListView options = radio.findViewById(R.id.question_listView);
		option(options, 0, "甲");
		option(options, 1, "乙");
		// The option's picture icon opens a popup whose take-photo button starts an image capture
		// for a result, with EXTRA_OUTPUT naming the file to write.
		options.getChildAt(1).findViewById(R.id.question_imageView).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_take_photo).performClick();
		ForResult camera = new ForResult(radio);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a real PNG from the test resources to the file the camera was asked to write,
		// then returns RESULT_OK with no data.
		try (InputStream in = getClass().getResourceAsStream("/pic/option_a.png")) {
			Files.write(new File(photo.getPath()).toPath(), in.readAllBytes());
		}
		camera.ok(null);
		submit(radio);

		QuestionsMultiselectActivity multi = open(QuestionsMultiselectActivity.class, forSubject(id));
		fillChoice(multi, "常用的应用", "2", "社交", "视频", "游戏");
		submit(multi);
		QuestionsSortActivity sort = open(QuestionsSortActivity.class, forSubject(id));
		fillChoice(sort, "最看重的两项", "2", "价格", "性能", "外观");
		submit(sort);

		JsonArray q = server.store.find("subjects", "id", id).getAsJsonArray("question");
		assertQuestion(q.get(0), "1", 0, "甲", "乙");
		String picture = q.get(0).getAsJsonObject().getAsJsonArray("items").get(1).getAsJsonObject().get("img").getAsString();
		// On submit the picture has been uploaded: the item stores a /upload/ path, and the server
		// serves a non-empty file there.
		assertTrue(picture.startsWith("/upload/"));
		assertTrue(fetch(server.url(picture)).length() > 0);
		// Multiple choice is stored as type "2" and sort as type "8", each with the limit 2 typed
		// in; single choice is type "1" with limit 0.
		assertQuestion(q.get(1), "2", 2, "社交", "视频", "游戏");
		assertQuestion(q.get(2), "8", 2, "价格", "性能", "外观");
		startPageReads(server.store.find("subjects", "id", id));
	}

	@Test
	public void addsFillInFreeTextAndMatrixQuestions() throws Exception {
		String id = create("服务调查");
		QuestionsFillActivity fill = open(QuestionsFillActivity.class, forSubject(id));
		// A fill-in title with two ### blanks; it is stored as type "3" with one item whose name
		// is the whole title.
		type(fill, R.id.question_editTextTitle, "我住在###，喜欢###");
		submit(fill);
		QuestionsQaActivity qa = open(QuestionsQaActivity.class, forSubject(id));
		type(qa, R.id.question_editTextTitle, "还有什么建议");
		submit(qa);
		QuestionsMatrixActivity matrix = open(QuestionsMatrixActivity.class, forSubject(id));
		type(matrix, R.id.question_editTextTitle, "请评价");
		ListView rows = matrix.findViewById(R.id.question_heng_listView);
		ListView cols = matrix.findViewById(R.id.question_zong_listView);
		// One press of button_xuanxiang before filling, because the fill below needs two row
		// entries and three column entries.
		matrix.findViewById(R.id.button_xuanxiang).performClick();
		idle();
		option(rows, 0, "服务");
		option(rows, 1, "价格");
		option(cols, 0, "好");
		option(cols, 1, "一般");
		option(cols, 2, "差");
		submit(matrix);

		JsonObject subject = server.store.find("subjects", "id", id);
		JsonArray q = subject.getAsJsonArray("question");
		assertQuestion(q.get(0), "3", 0, "我住在###，喜欢###");
		assertQuestion(q.get(1), "4", 0, "还有什么建议");
		// A matrix is stored as five items: the two named row items first, then the three columns
		// with an empty itemName and the text in colItemName, so items 2 and 4 are the first and
		// last columns.
		assertQuestion(q.get(2), "6", 0, "服务", "价格", "", "", "");
		JsonArray items = q.get(2).getAsJsonObject().getAsJsonArray("items");
		assertEquals("好", items.get(2).getAsJsonObject().get("colItemName").getAsString());
		assertEquals("差", items.get(4).getAsJsonObject().get("colItemName").getAsString());
		startPageReads(subject);
	}

	@Test
	public void editsLoadTheQuestionAndSaveTheChanges() {
		String id = create("饮食调查");
		question(id, "danxuan", "{\"title\":\"早餐吃什么\",\"items\":[" + opt("粥") + "," + opt("面") + "]}");
		question(id, "juzhen", "{\"title\":\"口味\",\"rowItems\":[" + opt("咸") + "," + opt("甜") + "],\"colItems\":["
				+ opt("爱") + "," + opt("不爱") + "]}");
		question(id, "paixu", "{\"title\":\"排序\",\"limitNum\":\"3\",\"items\":[" + opt("a") + "," + opt("b") + "," + opt("c") + "]}");
		JsonArray q = server.store.find("subjects", "id", id).getAsJsonArray("question");
		// The first option's itemId, used at the end to check that editing keeps existing item
		// ids.
		String firstItem = q.get(0).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject().get("itemId").getAsString();
		// a row and a column with a picture on the server: the editor loads its address, not a local file
		for (int i : new int[] { 0, 2 })
			q.get(1).getAsJsonObject().getAsJsonArray("items").get(i).getAsJsonObject().addProperty("img", "/pic/option_a.png");

		// The indices 0 and 2 set above are the first row item and the first column item, because
		// matrix items list the rows before the columns.
		QuestionsRadioEditActivity radio = open(QuestionsRadioEditActivity.class, forQuestion(id, q.get(0)));
		ListView options = radio.findViewById(R.id.question_listView);
		// Three adapter rows for the two stored options; the title and option texts are filled in
		// only after the question has loaded.
		Backend.waitFor("the loaded options", () -> options.getAdapter().getCount() == 3);
		idle();
		assertEquals("早餐吃什么", ((EditText) radio.findViewById(R.id.question_editTextTitle)).getText().toString());
		assertEquals("面", ((EditText) options.getChildAt(1).findViewById(R.id.question_editText)).getText().toString());
		type(radio, R.id.question_editTextTitle, "早饭吃什么");
		radio.findViewById(R.id.button_xuanxiang).performClick();
		idle();
		// The row added by the button is position 2.
		option(options, 2, "饼");
		submit(radio);

		QuestionsMatrixEditActivity matrix = open(QuestionsMatrixEditActivity.class, forQuestion(id, q.get(1)));
		ListView cols = matrix.findViewById(R.id.question_zong_listView);
		Backend.waitFor("the loaded columns", () -> cols.getAdapter().getCount() == 3);
		idle();
		assertEquals("不爱", ((EditText) cols.getChildAt(1).findViewById(R.id.question_editText)).getText().toString());
		option(cols, 1, "一般");
		submit(matrix);

		QuestionsSortEditActivity sort = open(QuestionsSortEditActivity.class, forQuestion(id, q.get(2)));
		EditText limit = sort.findViewById(R.id.count_edittext);
		Backend.waitFor("the loaded limit", () -> "3".equals(limit.getText().toString()));
		// The limit goes from 3 to 1, and the final assert expects limitNum 1.
		limit.setText("1");
		submit(sort);

		assertQuestion(q.get(0), "1", 0, "粥", "面", "饼");
		assertEquals("早饭吃什么", q.get(0).getAsJsonObject().getAsJsonObject("info").get("title").getAsString());
		// The first option keeps its itemId after the edit, so the edit updates the existing items
		// rather than creating new ones.
		assertEquals(firstItem, q.get(0).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject().get("itemId").getAsString());
		// The matrix keeps two rows and two columns, and items[3], the second column, now reads
		// 一般.
		assertQuestion(q.get(1), "6", 0, "咸", "甜", "", "");
		assertEquals("一般", q.get(1).getAsJsonObject().getAsJsonArray("items").get(3).getAsJsonObject().get("colItemName").getAsString());
		assertQuestion(q.get(2), "8", 1, "a", "b", "c");
	}

	@Test
	public void aWrittenEditedAndPublishedQuestionnaireIsListedWithItsCountAndCanBeTaken() throws Exception {
		// The controller is kept so the list can be paused and resumed later to reload it.
		ActivityController<MyQuestionnaireActivity> myc = Robolectric.buildActivity(MyQuestionnaireActivity.class).setup();
		MyQuestionnaireActivity my = myc.get();
		ListView mine = my.findViewById(R.id.myquestionnaire_mylist);
		// No questionnaires yet: the adapter holds only its two extra rows.
		Backend.waitFor("the empty list", () -> rows(mine) == 0);
		my.findViewById(R.id.recommand_share).performClick();
		CreateQuestionnaireActivity create = open(CreateQuestionnaireActivity.class, next(my, CreateQuestionnaireActivity.class));
		type(create, R.id.create_questionnaire_editTextTitle, "周末调查");
		create.findViewById(R.id.create_questionnaire_btn).performClick();
		Backend.waitFor("the question page", () -> shadowOf(create).peekNextStartedActivity() != null);
		ActivityController<AddQuestionnaireActivity> addc = Robolectric.buildActivity(AddQuestionnaireActivity.class,
				next(create, AddQuestionnaireActivity.class)).setup();
		AddQuestionnaireActivity add = addc.get();
		ListView list = add.findViewById(R.id.listView);
		// An empty question list shows a hint row and the extra row, which makes a count of 2.
		Backend.waitFor("the empty list", () -> list.getAdapter().getCount() == 2);
		idle();
		assertEquals("目前无题目，点击【添加题目】进行添加", text(list.getChildAt(0), R.id.tv_name));

		add.findViewById(R.id.button_question).performClick();
		ChoiceQuestionsActivity choice = open(ChoiceQuestionsActivity.class, next(add, ChoiceQuestionsActivity.class));
		choice.findViewById(R.id.radio_btn).performClick();
		QuestionsRadioActivity radio = open(QuestionsRadioActivity.class, next(choice, QuestionsRadioActivity.class));
		type(radio, R.id.question_editTextTitle, "周末做什么");
		option(radio.findViewById(R.id.question_listView), 0, "出门");
		option(radio.findViewById(R.id.question_listView), 1, "在家");
		submit(radio);
		add.findViewById(R.id.button_question).performClick();
		choice = open(ChoiceQuestionsActivity.class, next(add, ChoiceQuestionsActivity.class));
		choice.findViewById(R.id.qa_btn).performClick();
		QuestionsQaActivity qa = open(QuestionsQaActivity.class, next(choice, QuestionsQaActivity.class));
		type(qa, R.id.question_editTextTitle, "为什么");
		submit(qa);
		// Resuming the question page after the editors have closed makes it reload its questions.
		addc.pause().resume();
		Backend.waitFor("two questions", () -> list.getAdapter().getCount() == 3);
		idle();

		// Position 1 is the second question, the free-text one, so its edit screen is
		// QuestionsQaEditActivity.
		list.performItemClick(list.getChildAt(1), 1, 1);
		QuestionsQaEditActivity edit = open(QuestionsQaEditActivity.class, next(add, QuestionsQaEditActivity.class));
		EditText title = edit.findViewById(R.id.question_editTextTitle);
		Backend.waitFor("the loaded title", () -> "为什么".equals(title.getText().toString()));
		title.setText("为什么这样安排");
		submit(edit);
		addc.pause().resume();
		// idle returns true so it can sit inside the condition, running the main looper before
		// each poll reads the child views.
		Backend.waitFor("the edited title", () -> list.getAdapter().getCount() == 3 && idle()
				&& "2、为什么这样安排".equals(text(list.getChildAt(1), R.id.tv_name)));

		add.findViewById(R.id.sublayout).performClick();
		QuestionsWebView web = open(QuestionsWebView.class, next(add, QuestionsWebView.class));
		web.findViewById(R.id.questionnaire_report_btn).performClick();
		Backend.waitFor("published", web::isFinishing);

		// The subjectId extra of the question page identifies the record that was created.
		JsonObject subject = server.store.find("subjects", "id", add.getIntent().getStringExtra("subjectId"));
		JsonObject taken = new JsonObject();
		taken.addProperty("subjectId", subject.get("id").getAsString());
		// A participation with only a subjectId is enough to make the count 1.
		server.store.list("participations").add(taken);
		myc.pause().resume();
		Backend.waitFor("the published row", () -> rows(mine) == 1);
		assertEquals("周末调查", text(row(mine, 0), R.id.myquestionnaire_title));
		assertEquals("发布中", text(row(mine, 0), R.id.myquestionnaire_status));
		assertEquals("1", text(row(mine, 0), R.id.myquestionnaire_count));

		// taken through the survey screens: its start page shows it, and begin opens its first question
		InvestigationStartActivity start = SurveyTakingTest.startPage(subject.get("id").getAsString());
		assertEquals("周末调查", SurveyTakingTest.text(start, R.id.title));
		start.findViewById(R.id.begin).performClick();
		Intent doing = shadowOf(start).getNextStartedActivity();
		assertEquals(InvestigationDoingActivity.class.getName(), doing.getComponent().getClassName());
		assertEquals("为什么这样安排", InvestigationDoingActivity.whole.questionList.get(1).title);
	}

	// ---- helpers

	/** A questionnaire of ME made through api/createSurvey; its id. */
	String create(String title) {
		// The reply's subjectId is the new record's id; the overview is left empty.
		return post("api/createSurvey", "userId", ME, "title", title, "overView", "").get("subjectId").getAsString();
	}

	void question(String subjectId, String method, String jeason) {
		JsonObject reply = post("api/createMyQuestion", "userId", ME, "subjectId", subjectId, "method", method, "jeason", jeason);
		// The whole reply is the message, so a refused question shows what the server answered.
		assertEquals(reply.toString(), 1, reply.get("code").getAsInt());
	}

	static String opt(String name) {
		// An option with empty picture fields.
		return "{\"itemName\":\"" + name + "\",\"imagePath\":\"\",\"img\":\"\"}";
	}

	/**
	 * kv holds alternating names and values; only the values are URL-encoded as UTF-8. For
	 * example, "title", "a b" becomes title=a+b. Any failure, including an odd number of kv
	 * entries, is rethrown as AssertionError so that callers need no throws clause.
	 */
	static JsonObject post(String path, String... kv) {
		try {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < kv.length; i += 2)
				form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			// setDoOutput with a written body makes the request a POST.
			HttpURLConnection c = (HttpURLConnection) new URL(Constants.DOMAIN + path).openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
			// Reading the input stream sends the form and waits for the reply, which must be a
			// JSON object.
			return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// After setup the main looper is run so that posted work finishes before the test reads
		// views.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	static Intent forSubject(String id) {
		return new Intent(RuntimeEnvironment.getApplication(), Activity.class).putExtra("subjectId", id);
	}

	static Intent forQuestion(String id, JsonElement question) {
		// The questionId comes from the info object of the stored question.
		return forSubject(id).putExtra("questionId",
				question.getAsJsonObject().getAsJsonObject("info").get("questionId").getAsString());
	}

	static Intent manage(String id, String name) {
		// The welcome text is left empty; the manage test then expects the default welcome to be
		// shown.
		return forSubject(id).putExtra("wenjuanName", name).putExtra("huanyingci", "");
	}

	/** The activity that the screen started last, checked to be of the given class. */
	static Intent next(Activity from, Class<?> type) {
		// getNextStartedActivity removes the intent, so a second next for the same start fails.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static boolean idle() {
		// Runs every task queued on the main looper, and returns true so it can be used inside
		// wait conditions.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return true;
	}

	static void waitToast(String text) {
		Backend.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog d, int id) {
		return text(d.getWindow().getDecorView(), id);
	}

	/** Ticks the latest alldialog's box and presses OK. */
	static void confirm() {
		// Both steps are needed: OK without the box ticked does nothing, as the manage test shows.
		Dialog d = latestDialog();
		((CheckBox) d.findViewById(R.id.checkBox1)).setChecked(true);
		d.findViewById(R.id.ok_btn).performClick();
		idle();
	}

	/** Types into option row i of an editor's option list. */
	static void option(ListView list, int i, String text) {
		// Idle first so the list has laid out its rows; getChildAt sees only the children that are
		// laid out.
		idle();
		((EditText) list.getChildAt(i).findViewById(R.id.question_editText)).setText(text);
	}

	static void fillChoice(Activity a, String title, String limit, String... options) {
		type(a, R.id.question_editTextTitle, title);
		ListView list = a.findViewById(R.id.question_listView);
		// The editors start with two option rows and each press adds one, so three options take
		// one press.
		for (int i = 2; i < options.length; i++)
			a.findViewById(R.id.button_xuanxiang).performClick();
		for (int i = 0; i < options.length; i++)
			option(list, i, options[i]);
		((EditText) a.findViewById(R.id.count_edittext)).setText(limit);
	}

	/** Presses the editor's submit button and waits until the accepted question closes it. */
	static void submit(Activity a) {
		// The create screen has no button_submit, so its create button is pressed instead.
		View button = a.findViewById(R.id.button_submit);
		(button != null ? button : a.findViewById(R.id.create_questionnaire_btn)).performClick();
		Backend.waitFor("the question saved", a::isFinishing);
	}

	static int rows(ListView list) {
		// -1 while there is no adapter, so waits keep polling; otherwise the leading row and the
		// footer are left out of the count.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - 2;
	}

	static QuestionnaireEntity entity(ListView list, int i) {
		// The adapter's position 0 is the leading row, so row i is at i + 1.
		return (QuestionnaireEntity) list.getAdapter().getItem(i + 1);
	}

	static View row(ListView list, int i) {
		idle();
		// ListView children are only the rows on screen, so the adapter position is offset by the
		// first visible position.
		return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
	}

	/** Drags the list down from its top and lets go, as a pull-to-refresh. */
	static void pull(ListView list) {
		// Presses near the top at y=5, drags down to y=900 in 30-pixel steps and releases, which
		// is the drag a pull-to-refresh reacts to.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		for (int y = 30; y <= 900; y += 30)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, 900, 0));
	}

	/**
	 * limitNum is compared as an int, and the number of items must match the names exactly.
	 */
	static void assertQuestion(JsonElement question, String type, int limit, String... names) {
		JsonObject q = question.getAsJsonObject();
		assertEquals(type, q.getAsJsonObject("info").get("type").getAsString());
		assertEquals(limit, q.getAsJsonObject("info").get("limitNum").getAsInt());
		JsonArray items = q.getAsJsonArray("items");
		assertEquals(names.length, items.size());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], items.get(i).getAsJsonObject().get("itemName").getAsString());
	}

	/**
	 * ios/listDetail (the survey area's) answers with the questionnaire's record: the survey start page's own parser
	 * reads all of it, every question with its type and items, and the view-id rules hold.
	 */
	static InvestigationStartActivity.Whole startPageReads(JsonObject subject) throws Exception {
		// A bare instance that is never started as a screen; only its parser and its whole field
		// are used, and both are reached through reflection.
		InvestigationStartActivity start = new InvestigationStartActivity();
		Method parse = InvestigationStartActivity.InvestigationStartListener.class.getDeclaredMethod("evalJson", String.class);
		parse.setAccessible(true);
		// The listener is an inner-class instance of start, so the parser fills start's own whole
		// field.
		parse.invoke(start.new InvestigationStartListener(), subject.toString());
		Field f = InvestigationStartActivity.class.getDeclaredField("whole");
		f.setAccessible(true);
		InvestigationStartActivity.Whole whole = (InvestigationStartActivity.Whole) f.get(start);
		JsonArray questions = subject.getAsJsonArray("question");
		assertEquals(questions.size(), whole.questionList.size());
		for (int i = 0; i < questions.size(); i++) {
			JsonObject q = questions.get(i).getAsJsonObject();
			// Questions are numbered from "1" in the order the record lists them.
			assertEquals(String.valueOf(i + 1), whole.questionList.get(i).no);
			assertEquals(q.getAsJsonObject("info").get("type").getAsString(), whole.questionList.get(i).type);
			assertEquals(q.getAsJsonArray("items").size(), whole.questionList.get(i).itemList.size());
		}
		assertViewIdsApart(subject);
		return whole;
	}

	/** §M view-id rules: numeric item ids, unique, none of I, I-99, I-2999, 2I-1999 or I+j meeting another item's. */
	static void assertViewIdsApart(JsonObject subject) {
		Set<Long> ids = new HashSet<>();
		Set<Long> derived = new HashSet<>();
		for (JsonElement q : subject.getAsJsonArray("question")) {
			String questionId = q.getAsJsonObject().getAsJsonObject("info").get("questionId").getAsString();
			// Question ids may not be "1" or "2".
			assertFalse(questionId.equals("1") || questionId.equals("2"));
			for (JsonElement item : q.getAsJsonObject().getAsJsonArray("items")) {
				// parseLong fails the test on a non-numeric item id, and add fails it on a
				// duplicate.
				long i = Long.parseLong(item.getAsJsonObject().get("itemId").getAsString());
				assertTrue(ids.add(i));
				// Example: item 3000 gives 2901, 1, 4001, 3001, 3002 and 3003, and every value
				// derived from any item must differ from every other derived value.
				for (long d : new long[] { i - 99, i - 2999, 2 * i - 1999, i + 1, i + 2, i + 3 })
					assertTrue(derived.add(d));
			}
		}
		// Checked after all items have been seen, so a value derived from a later question also
		// rules out an earlier item's id.
		for (long i : ids)
			assertFalse(derived.contains(i));
	}

	/** The SwipeMenuListView of the question list, swiped by touch. */
	static final class SwipeList {
		final ListView lv;

		SwipeList(ListView lv) {
			this.lv = lv;
		}

		/** Swipes row i to the left until its menu is open, then taps the menu's first item. */
		void swipeAndTapMenu(int i) {
			View row = lv.getChildAt(i);
			// The vertical middle of the row, where every touch is made.
			float y = (row.getTop() + row.getBottom()) / 2f;
			float right = row.getRight();
			long t = SystemClock.uptimeMillis();
			// A drag from 10 to 300 pixels left of the right edge opens the menu; then a tap 5
			// pixels from the right edge lands on the opened menu.
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right - 10, y, 0));
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, right - 40, y, 0));
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, right - 300, y, 0));
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, right - 300, y, 0));
			lv.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, right - 5, y, 0));
			lv.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 120, MotionEvent.ACTION_UP, right - 5, y, 0));
			idle();
		}
	}

	/** The activity-for-result that a screen started last, and its answer. */
	static final class ForResult {
		final Activity from;
		final Intent intent;

		ForResult(Activity from) {
			this.from = from;
			// peek leaves the intent queued; its EXTRA_OUTPUT names the file the camera result
			// should be in.
			this.intent = shadowOf(from).peekNextStartedActivityForResult().intent;
		}

		void ok(Intent data) {
			// Delivers RESULT_OK to the screen's onActivityResult for the request that started
			// this intent.
			shadowOf(from).receiveResult(intent, Activity.RESULT_OK, data);
			idle();
		}
	}
}
