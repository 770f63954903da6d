/*
 * Drives each question editor with input that breaks one rule at a time, checks that submit is
 * refused with the expected toast while the screen stays open, then checks refusals that come from
 * the server. Each test starts a stub backend, signs in as QuestionnaireTest.ME and creates an
 * empty questionnaire over HTTP, whose id the editors receive through forSubject. The shared
 * helpers of QuestionnaireTest open screens, type text and fill option rows. refused presses
 * submit and reads the toast at once, while waitToast polls for toasts that depend on a server
 * reply. assertNoQuestion then confirms that nothing reached the store.
 */
package com.lordanix.xqw;

import static com.lordanix.xqw.QuestionnaireTest.confirm;
import static com.lordanix.xqw.QuestionnaireTest.fillChoice;
import static com.lordanix.xqw.QuestionnaireTest.forQuestion;
import static com.lordanix.xqw.QuestionnaireTest.forSubject;
import static com.lordanix.xqw.QuestionnaireTest.latestDialog;
import static com.lordanix.xqw.QuestionnaireTest.open;
import static com.lordanix.xqw.QuestionnaireTest.option;
import static com.lordanix.xqw.QuestionnaireTest.post;
import static com.lordanix.xqw.QuestionnaireTest.submit;
import static com.lordanix.xqw.QuestionnaireTest.text;
import static com.lordanix.xqw.QuestionnaireTest.type;
import static com.lordanix.xqw.QuestionnaireTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The checks on a question and its options before it is sent, and the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class QuestionRulesTest {
	/**
	 * Made by replacing the NUL chars of a fresh 201-char array with one character, so it is one
	 * past the 200-character title limit the editors check.
	 */
	private static final String LONG = new String(new char[201]).replace('\0', '长');
	private StubServer server;
	private String id;

	@Before
	public void setUp() {
		server = Backend.start();
		Backend.signIn(server, QuestionnaireTest.ME);
		// Created straight through the API, so every test starts with a fresh questionnaire whose
		// question array is empty for assertNoQuestion to inspect.
		id = post("api/createSurvey", "userId", QuestionnaireTest.ME, "title", "规则", "overView", "")
				.get("subjectId").getAsString();
	}

	@Test
	public void singleChoiceNeedsATitleUpTo200FilledOptionsAndAtMost14() {
		QuestionsRadioActivity radio = open(QuestionsRadioActivity.class, forSubject(id));
		ListView list = radio.findViewById(R.id.question_listView);
		// The title is still empty, and the same length toast covers both empty and over-long
		// titles.
		refused(radio, "题干内容字数0-200字");
		type(radio, R.id.question_editTextTitle, LONG);
		refused(radio, "题干内容字数0-200字");
		type(radio, R.id.question_editTextTitle, "题目");
		option(list, 0, "甲");
		// A title and only one filled option: the empty second row is what gets refused.
		refused(radio, "请输入选项内容");

		// The editor starts with two option rows, as fillChoice also assumes, so 12 more presses
		// reach 14.
		for (int i = 0; i < 12; i++)
			radio.findViewById(R.id.button_xuanxiang).performClick();
		// The adapter holds one entry beyond the options, so count − 1 is the option count: 2 + 12
		// = 14.
		assertEquals(14, list.getAdapter().getCount() - 1);
		// A 15th press is refused with a toast and leaves the count at 14.
		radio.findViewById(R.id.button_xuanxiang).performClick();
		assertEquals("最多支持14个选项", ShadowToast.getTextOfLatestToast());
		assertEquals(14, list.getAdapter().getCount() - 1);

		// the option's dialog: OK unticked only clears its picture, ticked removes the option
		option(list, 1, "乙");
		list.getChildAt(1).findViewById(R.id.question_button).performClick();
		assertEquals("删除图片", text(latestDialog(), R.id.title));
		// Pressing OK with the box unticked must leave all 14 options in place.
		latestDialog().findViewById(R.id.ok_btn).performClick();
		assertEquals(14, list.getAdapter().getCount() - 1);
		list.getChildAt(1).findViewById(R.id.question_button).performClick();
		// confirm ticks the box first, so this press removes the option and 14 becomes 13.
		confirm();
		assertEquals(13, list.getAdapter().getCount() - 1);
		// Every attempt above was refused locally, so the questionnaire must still hold no
		// question.
		assertNoQuestion();
	}

	@Test
	public void multipleChoiceAndSortLimitsArePositiveAndNoMoreThanTheOptions() {
		QuestionsMultiselectActivity multi = open(QuestionsMultiselectActivity.class, forSubject(id));
		// The title and the limit are both empty, with three options. The title check fires first,
		// then the limit checks in the order below.
		fillChoice(multi, "", "", "a", "b", "c");
		refused(multi, "请输入标题");
		type(multi, R.id.question_editTextTitle, "多选");
		refused(multi, "请输入选项数");
		limit(multi, "0");
		refused(multi, "请输入大于0的数");
		limit(multi, "4");
		// A limit of 4 over three options is refused, while 3, equal to the option count, is
		// accepted.
		refused(multi, "最多选择应少于选项数");
		limit(multi, "3");
		submit(multi);

		QuestionsSortActivity sort = open(QuestionsSortActivity.class, forSubject(id));
		// A limit typed as "05" is refused with the same toast as "0".
		fillChoice(sort, "排序", "05", "a", "b", "c");
		refused(sort, "请输入大于0的数");
		limit(sort, "3");
		submit(sort);

		// Questions are stored in the order they were submitted: multiple choice first, then sort.
		JsonArray q = server.store.find("subjects", "id", id).getAsJsonArray("question");
		QuestionnaireTest.assertQuestion(q.get(0), "2", 3, "a", "b", "c");
		// ranking as many as there are options is "rank all"
		QuestionnaireTest.assertQuestion(q.get(1), "7", 3, "a", "b", "c");
	}

	@Test
	public void fillInNeedsABlankFreeTextAShortTitleAndAMatrixTwoRowsAndColumns() {
		QuestionsFillActivity fill = open(QuestionsFillActivity.class, forSubject(id));
		// The fill-in editor refuses both an empty title and a title with no ### blank.
		refused(fill, "题干字数200字以内");
		type(fill, R.id.question_editTextTitle, "没有空格");
		refused(fill, "请输入填空的空格（###）");
		// The free-text editor applies the same 200-character limit as the fill-in editor.
		QuestionsQaActivity qa = open(QuestionsQaActivity.class, forSubject(id));
		type(qa, R.id.question_editTextTitle, LONG);
		refused(qa, "题干字数200字以内");

		QuestionsMatrixActivity matrix = open(QuestionsMatrixActivity.class, forSubject(id));
		ListView rows = matrix.findViewById(R.id.question_heng_listView);
		ListView cols = matrix.findViewById(R.id.question_zong_listView);
		type(matrix, R.id.question_editTextTitle, "矩阵");
		option(rows, 0, "行一");
		option(rows, 1, "行二");
		option(cols, 0, "列一");
		// Both rows are filled but the second column is empty, so the empty-option check refuses.
		refused(matrix, "请输入选项内容");
		option(cols, 1, "列二");
		// Confirming the delete on the second row leaves one row, below the matrix minimum of two.
		rows.getChildAt(1).findViewById(R.id.question_button).performClick();
		confirm();
		refused(matrix, "选项最少为2个");
		assertNoQuestion();
	}

	@Test
	public void aRefusedQuestionKeepsTheEditorOpenAndAMissingOneIsSaid() {
		QuestionsRadioActivity radio = open(QuestionsRadioActivity.class, forSubject(id));
		type(radio, R.id.question_editTextTitle, "题目");
		option(radio.findViewById(R.id.question_listView), 0, "甲");
		option(radio.findViewById(R.id.question_listView), 1, "乙");
		// All the input is valid, but the questionnaire is deleted on the server before submit, so
		// the refusal comes back from the server as a toast.
		post("api/delMySurvey", "userId", QuestionnaireTest.ME, "subjectId", id);
		View button = radio.findViewById(R.id.button_submit);
		button.performClick();
		waitToast("问卷不存在");
		// After a server refusal the editor must stay open, with its button usable again and the
		// typed title kept.
		assertFalse(radio.isFinishing());
		assertTrue(button.isClickable());
		assertEquals("题目", ((EditText) radio.findViewById(R.id.question_editTextTitle)).getText().toString());

		String other = post("api/createSurvey", "userId", QuestionnaireTest.ME, "title", "另一份", "overView", "")
				.get("subjectId").getAsString();
		JsonObject missing = new JsonObject();
		missing.add("info", new JsonObject());
		missing.getAsJsonObject("info").addProperty("questionId", "99");
		// An edit screen opened with a question id that the new questionnaire does not contain
		// reports this with a toast.
		open(QuestionsRadioEditActivity.class, forQuestion(other, missing));
		waitToast("题目不存在");
	}

	/** Presses submit: the check refuses with the toast and nothing is sent. */
	private void refused(Activity a, String toast) {
		// When button_submit is absent, the create-screen button is pressed instead. The toast is
		// read straight after the click, so only checks made before any request can pass here.
		View button = a.findViewById(R.id.button_submit);
		(button != null ? button : a.findViewById(R.id.create_questionnaire_btn)).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		// Not finishing: a refused question leaves the editor open.
		assertFalse(a.isFinishing());
	}

	/**
	 * Sets the limit field of the multiple choice and sort editors.
	 */
	private static void limit(Activity a, String n) {
		((EditText) a.findViewById(R.id.count_edittext)).setText(n);
	}

	private void assertNoQuestion() {
		// Runs queued main-looper work first, so any pending submit has had its chance to reach
		// the store.
		QuestionnaireTest.idle();
		assertEquals(0, server.store.find("subjects", "id", id).getAsJsonArray("question").size());
	}
}
