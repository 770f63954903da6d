/*
 * Robolectric tests drive the screens around a survey against a StubServer that Backend.start
 * gives before each test, checking both widgets and the records the server's store ends up with. A
 * click under Robolectric only records the intent a screen starts, so each test reads that intent
 * with started and opens the next screen itself through open and intent from SurveyTakingTest.
 * Replies arrive asynchronously, so conditions are polled through Backend.waitFor before
 * server.store is read back. The rows, row, footer and field helpers reach into list adapters and
 * layouts the way the screens build them.
 */
package com.lordanix.xqw;

import static com.lordanix.xqw.SurveyTakingTest.intent;
import static com.lordanix.xqw.SurveyTakingTest.open;
import static com.lordanix.xqw.SurveyTakingTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lordanix.xqw.controll.vote.NewListViewCheckBoxActivity;
import com.lordanix.xqw.utils.Des3;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Set;
import java.util.TreeSet;

import stubserver.StubServer;

/** Around a survey: the surveys taken, the menu, comments, favourites, hot activities and sharing. */
@RunWith(RobolectricTestRunner.class)
public class SurveyExtrasTest {
	/**
	 * Tests read and change this server's store directly, e.g. counting the 25 stored comments
	 * before and after a new one.
	 */
	private StubServer server;

	@Before
	public void setUp() {
		server = Backend.start();
	}

	/** The rows of a list (footer left out) as the texts of the view with the id, one line each. */
	private static String rows(ListView list, int id) {
		StringBuilder s = new StringBuilder();
		// Only footers are subtracted, so this assumes a list without header views; footers sit at
		// the adapter's last positions.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			s.append(((TextView) row(list, i).findViewById(id)).getText()).append('\n');
		}
		return s.toString();
	}

	private static View row(ListView list, int position) {
		// A null convertView makes getView build a fresh view each call, so texts are read as the
		// adapter binds them and clicks work only through listeners set in getView.
		return list.getAdapter().getView(position, null, list);
	}

	private static View footer(ListView list) {
		// The last adapter position is taken as the footer, which holds only while the list has a
		// footer.
		return row(list, list.getAdapter().getCount() - 1);
	}

	private static void shown(String what, View view) {
		// A view turning VISIBLE is used as the sign that the screen's data has arrived.
		Backend.waitFor(what, () -> view.getVisibility() == View.VISIBLE);
	}

	private static void toasted(String text) {
		// Only the latest toast is compared, so an earlier toast with the same text does not count
		// once another has followed it.
		Backend.waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The comment field (rows of the list above it carry the same id). */
	private static EditText field(CommentActivity page) {
		// Searching from the comment button's parent finds the input box instead of a list row's
		// view with the same id, which a page-wide findViewById could hit first.
		return ((View) page.findViewById(R.id.comment).getParent()).findViewById(R.id.commentCont);
	}

	private JsonObject last(String collection) {
		JsonArray list = server.store.list(collection);
		// Gives the newest record of a collection; an empty collection makes get(-1) throw.
		return list.get(list.size() - 1).getAsJsonObject();
	}

	/** Shares on the platform at the grid position and gives the finished share screen. */
	private static ShareActivity share(Intent intent, int position) {
		ShareActivity share = open(ShareActivity.class, intent);
		GridView grid = share.findViewById(R.id.mListView);
		// A null view is passed, so the grid's click listener must not need the clicked view.
		grid.performItemClick(null, position, position);
		// The share screen finishes itself when the share is done, which is what this waits on.
		Backend.waitFor("the share", share::isFinishing);
		return share;
	}

	@Test
	public void surveysTakenAreListedFromThePersonalCentre() {
		Backend.signIn(server, "1001");
		PersonalCenterActivity centre = open(PersonalCenterActivity.class, intent(PersonalCenterActivity.class));
		((View) Backend.withText(centre.getWindow().getDecorView(), "我参与的调查").getParent()).performClick();
		InvestigationInListActivity taken = open(InvestigationInListActivity.class, started(centre));
		ListView list = taken.findViewById(R.id.commonlist);
		shown("the list", list);
		// Two participations of user 1001 come back newest first, one desc line each.
		assertEquals("2026-12-11 09:30 参与了 \"运动频率调查\"\n2026-12-10 09:30 参与了 \"早餐习惯调查\"\n", rows(list, R.id.desc));
		// With every record loaded the footer shows the all-loaded text rather than a link for
		// more.
		assertEquals("已全部加载", ((TextView) footer(list).findViewById(R.id.foottext)).getText().toString());
	}

	@Test
	public void theMenuSavesAFavouriteOpensCommentsAndShowsTheShareDraw() {
		Backend.signIn(server, "1001");
		InvestigationStartActivity start = SurveyTakingTest.startPage("102");
		start.findViewById(R.id.sharelayout).performClick();
		// The share layout on survey 102's start page starts the top-right menu, passing its
		// subject and trade ids on.
		Intent menu = started(start);
		assertEquals("102", menu.getStringExtra("subjectId"));
		assertEquals("1", menu.getStringExtra("tradeId"));
		for (String answer : new String[] { "收藏成功", "您已经收藏过了" }) {
			// A fresh menu activity per action keeps started() reading only what that action
			// started; the first collect toasts success, the second the already-collected text.
			open(MainTopRightDialogActivity.class, menu).findViewById(R.id.collectlayout).performClick();
			toasted(answer);
		}
		assertEquals("102", last("favorites").get("subjectId").getAsString());

		MainTopRightDialogActivity commenting = open(MainTopRightDialogActivity.class, menu);
		commenting.findViewById(R.id.commentlayout).performClick();
		Intent comments = started(commenting);
		assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("102", comments.getStringExtra("subjectId"));

		MainTopRightDialogActivity sharing = open(MainTopRightDialogActivity.class, menu);
		sharing.findViewById(R.id.sharelayout).performClick();
		// Sharing is started for a result, so the share screen's result code and intent are
		// carried back to the menu by hand with receiveResult, and that result leads the menu to
		// show the draw dialog.
		ShadowActivity.IntentForResult forResult = shadowOf(sharing).getNextStartedActivityForResult();
		assertEquals("会员专属调查", forResult.intent.getStringExtra("title"));
		ShareActivity share = share(forResult.intent, 0);
		shadowOf(sharing).receiveResult(forResult.intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
		assertEquals("恭喜您，分享抽中了奖品！",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.draw_result)).getText().toString());
	}

	@Test
	public void commentsArePagedAndANewOneComesFirst() {
		Backend.signIn(server, "1001");
		CommentActivity page = open(CommentActivity.class, intent(CommentActivity.class, "subjectId", "101", "tradeId", "1"));
		ListView list = page.findViewById(R.id.myCommentList);
		shown("the comments", list);
		// 21 rows are 20 comments plus the footer.
		assertEquals(21, list.getAdapter().getCount());
		assertEquals("沙发", ((TextView) row(list, 0).findViewById(R.id.commentCont)).getText().toString());
		assertEquals("更多", ((TextView) footer(list).findViewById(R.id.foottext)).getText().toString());
		// Tapping the more footer loads the last 5 of the 25 stored comments: 25 rows plus the
		// footer make 26, and row 24 is the last comment.
		footer(list).performClick();
		Backend.waitFor("the second page", () -> list.getAdapter().getCount() == 26);
		assertEquals("题目设计得很用心", ((TextView) row(list, 24).findViewById(R.id.commentCont)).getText().toString());

		// The typed space is gone from the shown comment, so spaces are taken out before the
		// comment is sent; a new comment goes to row 0.
		field(page).setText("冬天 也要多运动");
		page.findViewById(R.id.comment).performClick();
		Backend.waitFor("the comment", () -> "冬天也要多运动".equals(
				((TextView) row(list, 0).findViewById(R.id.commentCont)).getText().toString()));
		assertEquals("张三", ((TextView) row(list, 0).findViewById(R.id.commentAuthor)).getText().toString());
		assertEquals("1001", last("comments").get("userId").getAsString());
		// The ampersand must reach the store unchanged, so the wait reads the stored record rather
		// than the list.
		field(page).setText("春天&秋天");
		page.findViewById(R.id.comment).performClick();
		Backend.waitFor("the comment with its ampersand", () -> "春天&秋天".equals(last("comments").get("content").getAsString()));
	}

	@Test
	public void emptyTooLongAndSignedOutCommentsAreRefused() {
		// Signed out here: the blank text is refused with a toast at once, with no request to wait
		// for.
		CommentActivity page = open(CommentActivity.class, intent(CommentActivity.class, "subjectId", "101", "tradeId", "1"));
		EditText field = field(page);
		field.setText("   ");
		page.findViewById(R.id.comment).performClick();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		field.setText("好".repeat(60));
		// The field caps input at 50 characters: 60 typed, 50 kept.
		assertEquals(50, field.getText().length());
		page.findViewById(R.id.comment).performClick();
		toasted("请先登录");
		// The sign-in refusal adds nothing to the 25 stored comments.
		assertEquals(25, server.store.list("comments").size());

		Backend.signIn(server, "1002");
		CommentActivity signedIn = open(CommentActivity.class, intent(CommentActivity.class, "subjectId", "101", "tradeId", "1"));
		field(signedIn).setText("好".repeat(60));
		signedIn.findViewById(R.id.comment).performClick();
		Backend.waitFor("the comment", () -> server.store.list("comments").size() == 26);
		// Signed in as 1002 the same text is sent and stored at the 50 characters the field kept.
		assertEquals(50, last("comments").get("content").getAsString().length());
	}

	@Test
	public void favouritesHaveTwoTabsOpenTheirSubjectAndAreDeletedAfterAConfirm() throws Exception {
		Backend.signIn(server, "1001");
		MyFaverateActivity favourites = open(MyFaverateActivity.class, intent(MyFaverateActivity.class));
		ListView list = favourites.findViewById(R.id.mylist);
		shown("the favourites", list);
		// The first tab lists two favourites; investigation_no_asked switches to two others.
		assertEquals("你最喜欢的季节\n手机使用习惯调查\n", rows(list, R.id.title));
		favourites.findViewById(R.id.investigation_no_asked).performClick();
		Backend.waitFor("the other tab", () -> rows(list, R.id.title).equals("早起还是晚睡\n早餐习惯调查\n"));

		// The row's kind picks the screen: the first row opens the poll screen with id 306, the
		// second the survey start page with id 104.
		list.performItemClick(row(list, 0), 0, 0);
		Intent poll = started(favourites);
		assertEquals(NewListViewCheckBoxActivity.class.getName(), poll.getComponent().getClassName());
		assertEquals("306", poll.getStringExtra("id"));
		list.performItemClick(row(list, 1), 1, 1);
		Intent survey = started(favourites);
		assertEquals(InvestigationStartActivity.class.getName(), survey.getComponent().getClassName());
		assertEquals("104", survey.getStringExtra("id"));

		row(list, 0).findViewById(R.id.cancel_faverate).performClick();
		// The cancel tap only opens a confirm dialog: 2 rows plus the footer remain.
		assertEquals(2, list.getAdapter().getCount() - 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// Confirming drops the row from the list at once; the server's deletion of 306 is then
		// waited for separately.
		assertEquals("早餐习惯调查\n", rows(list, R.id.title));
		Backend.waitFor("the deletion", () -> server.store.find("favorites", "subjectId", "306") == null);
	}

	@Test
	public void hotActivitiesOpenInTheAppOrTheBrowser() throws Exception {
		Backend.signIn(server, "1001");
		HotActivity hot = open(HotActivity.class, intent(HotActivity.class));
		ListView list = hot.findViewById(R.id.recommand_list);
		// The count is 2 with no footer, so these two activities are the whole adapter.
		Backend.waitFor("the activities", () -> list.getAdapter().getCount() == 2);
		assertEquals("新年投票季\n冬季答题挑战赛\n", rows(list, R.id.title));
		assertEquals("2026-12-01 ~ 2027-01-31", ((TextView) row(list, 1).findViewById(R.id.time)).getText().toString());
		// The expected links carry user 1001 Des3-encoded and then URL-encoded.
		String uid = URLEncoder.encode(Des3.encode("1001"), "utf-8");

		list.performItemClick(row(list, 1), 1, 1);
		Intent web = started(hot);
		assertEquals(MyWebView.class.getName(), web.getComponent().getClassName());
		// The in-app web view gets the address with ?uid= added, while shareAdd keeps the bare
		// address.
		assertEquals(server.url("/hot/1.html") + "?uid=" + uid, web.getStringExtra("url"));
		assertEquals(server.url("/hot/1.html"), web.getStringExtra("shareAdd"));
		list.performItemClick(row(list, 0), 0, 0);
		Intent browser = started(hot);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser address already has a query, so uid is joined with & instead of ?.
		assertEquals(server.url("/xqwwap/partner/vote.html?from=xqw") + "&uid=" + uid, browser.getDataString());
	}

	@Test
	public void aShareIsRecordedAndDrawsOnceADay() {
		Backend.signIn(server, "1001");
		Intent intent = intent(ShareActivity.class, "title", "手机使用习惯调查", "content", "来答调查", "targetUrl",
				server.url("/xqwwap/survey/101"), "imagePath", "");
		ShareActivity share = share(intent, 2);
		// The service named myshare keeps its posts; the newest shows the platform of grid
		// position 2 and the content extra.
		UMSocialService social = UMServiceFactory.getUMSocialService("myshare");
		UMSocialService.Post post = social.getPosts().get(social.getPosts().size() - 1);
		assertEquals(SHARE_MEDIA.QQ, post.platform);
		assertEquals("来答调查", post.content.getShareContent());
		// The tap (type 0) and the share made (type 1) are recorded, in whichever order they arrive.
		Backend.waitFor("the records", () -> server.store.list("shareRecords").size() == 2);
		// The TreeSet sorts the joined strings so the check does not depend on arrival order.
		Set<String> records = new TreeSet<String>();
		for (JsonElement e : server.store.list("shareRecords")) {
			JsonObject r = e.getAsJsonObject();
			records.add(r.get("type").getAsString() + " " + r.get("shareChannel").getAsString() + " "
					+ r.get("userId").getAsString() + " " + r.get("shareContent").getAsString());
		}
		assertEquals("[0 QQ好友 1001 来答调查, 1 QQ好友 1001 来答调查]", records.toString());
		// The result that receiveResult hands to the menu: code 101, shareCode 200, and isPrizeInt
		// 1 on this first share.
		assertEquals(101, shadowOf(share).getResultCode());
		assertEquals(200, shadowOf(share).getResultIntent().getIntExtra("shareCode", 0));
		assertEquals(1, shadowOf(share).getResultIntent().getIntExtra("isPrizeInt", -1));

		ShareActivity again = share(intent, 0);
		Backend.waitFor("the records", () -> server.store.list("shareRecords").size() == 4);
		// The second share the same day, at grid position 0, adds two more records and gets
		// isPrizeInt 2.
		assertEquals(2, shadowOf(again).getResultIntent().getIntExtra("isPrizeInt", -1));
		assertEquals("微信", server.store.find("shareRecords", "isPrize", "2").get("shareChannel").getAsString());
		// Only a share-made record carries isPrize; the first tap record (type 0) has none.
		assertNull(server.store.find("shareRecords", "type", "0").get("isPrize"));
	}
}
