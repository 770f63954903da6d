/*
 * Tests the poll voting screens against the StubServer with user 1001 signed in. The helpers open
 * NewListViewCheckBoxActivity for a poll id and wait for its option rows, read the poll ids shown
 * in the vote tab through its wrapped adapter, and find stored votes in the server's
 * participations list. The tests cover a vote from the tab with the tab's reload on the refresh
 * broadcast, the minimum and maximum number of choices, refusals for polls already voted in or
 * ended, and the results screen opened from a counts row. That screen's request is observed
 * through a wrapped ios/voteDeatil endpoint.
 */
package com.lordanix.xqw.controll.vote;

import static com.lordanix.xqw.PollsTest.clickRow;
import static com.lordanix.xqw.PollsTest.next;
import static com.lordanix.xqw.PollsTest.open;
import static com.lordanix.xqw.PollsTest.row;
import static com.lordanix.xqw.PollsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lordanix.xqw.Backend;
import com.lordanix.xqw.PollsTest;
import com.lordanix.xqw.R;
import com.lordanix.xqw.VoteListActivity;
import com.lordanix.xqw.adatpter.MyFaverateListAdapter;
import com.lordanix.xqw.service.MessageServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Voting in a poll from the vote tab, the choice limits, one vote per user, ended polls. */
@RunWith(RobolectricTestRunner.class)
public class VoteTest {

	/**
	 * The list's adapter is a HeaderViewListAdapter around MyFaverateListAdapter. The ids come
	 * from the inner adapter's rows in order, so an index here is one less than the list position.
	 */
	private static List<String> ids(ListView list) {
		List<String> ids = new ArrayList<>();
		for (Object d : ((MyFaverateListAdapter) ((HeaderViewListAdapter) list.getAdapter())
				.getWrappedAdapter()).datalist)
			ids.add(((MyFaverateListAdapter.Data) d).infoId);
		return ids;
	}

	private static NewListViewCheckBoxActivity poll(String id) {
		NewListViewCheckBoxActivity screen = open(NewListViewCheckBoxActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NewListViewCheckBoxActivity.class).putExtra("id", id));
		ListView list = screen.findViewById(android.R.id.list);
		// Waits until the adapter is set and holds at least one option, because callers use the
		// rows at once.
		Backend.waitFor("poll " + id, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return screen;
	}

	/** The user's stored vote in the poll, or null. */
	private static JsonObject vote(StubServer server, String pollId, String userId) {
		// The first participation matching both the poll and the user is returned; the result is
		// null when the user has no vote there.
		for (JsonElement e : server.store.list("participations")) {
			JsonObject p = e.getAsJsonObject();
			if (p.get("subjectId").getAsString().equals(pollId) && p.get("userId").getAsString().equals(userId))
				return p;
		}
		return null;
	}

	@Test
	public void votesInAPicturePollFromTheVoteTabAndTheListReloads() {
		StubServer server = Backend.start();
		Backend.signIn(server, "1001");
		ActivityController<VoteListActivity> tab = Robolectric.buildActivity(VoteListActivity.class).setup();
		ListView polls = tab.get().findViewById(R.id.mylist);
		Backend.waitFor("the polls not yet voted in", () -> polls.getVisibility() == View.VISIBLE);
		assertTrue(ids(polls).contains("304"));
		// Adding one skips the header row that ids leaves out.
		clickRow(polls, ids(polls).indexOf("304") + 1);
		Intent intent = next(tab.get());
		assertEquals(NewListViewCheckBoxActivity.class.getName(), intent.getComponent().getClassName());

		NewListViewCheckBoxActivity screen = open(NewListViewCheckBoxActivity.class, intent);
		ListView options = screen.findViewById(android.R.id.list);
		// Poll 304 has four options.
		Backend.waitFor("the options", () -> options.getAdapter() != null && options.getAdapter().getCount() == 4);
		assertEquals("哪些菜最好吃", text(screen.getWindow().getDecorView(), R.id.title));
		// multiple choice with pictures; no counts before voting
		assertTrue(row(options, 0).findViewById(R.id.isCheakBox) instanceof CheckBox);
		// dailyName holds the counts and stays hidden until the user has voted.
		assertEquals(View.GONE, row(options, 0).findViewById(R.id.dailyName).getVisibility());
		// Waits for the last row's picture, so every picture has loaded before the vote.
		Backend.waitFor("the option pictures", () -> ((ImageView) row(options, 3).findViewById(R.id.img))
				.getDrawable() != null);
		clickRow(options, 0);
		clickRow(options, 2);
		screen.findViewById(R.id.btn_vote).performClick();

		// After the vote, the submit area hides and the rows show counts.
		Backend.waitFor("the counts", () -> screen.findViewById(R.id.subBtn).getVisibility() == View.GONE
				&& options.getAdapter().getCount() == 4);
		// Each row reads its picks over all picks in the poll. One vote for options 1 and 3 makes
		// two picks, which gives 1/2, 0/2 and 1/2.
		assertEquals("1/2", text(row(options, 0), R.id.dailyName));
		assertEquals("0/2", text(row(options, 1), R.id.dailyName));
		assertEquals("1/2", text(row(options, 2), R.id.dailyName));
		assertEquals(View.GONE, row(options, 0).findViewById(R.id.isCheakBox).getVisibility());
		JsonObject stored = vote(server, "304", "1001");
		// The chosen items are stored in order, each with an empty textContent.
		assertEquals("[{\"itemId\":\"30401\",\"textContent\":\"\"},{\"itemId\":\"30403\",\"textContent\":\"\"}]",
				stored.getAsJsonArray("questions").get(0).getAsJsonObject().get("items").toString());
		// the refresh broadcast reloaded the tab: the poll has left "not voted yet"
		Backend.waitFor("the reloaded list", () -> polls.getVisibility() == View.VISIBLE && !ids(polls).contains("304"));
		assertFalse(ids(polls).isEmpty());

		// Destroying the tab must unregister its refresh receiver, so no receiver with that action
		// remains.
		tab.pause().stop().destroy();
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication())
				.getRegisteredReceivers())
			assertFalse(w.getIntentFilter().hasAction("com.lordanix.xqw.refresh"));
	}

	@Test
	public void choicesKeepToThePollsMinimumAndLimit() {
		StubServer server = Backend.start();
		Backend.signIn(server, "1001");
		// multiple choice, at least 2 and at most 3 of 4
		NewListViewCheckBoxActivity multi = poll("304");
		ListView options = multi.findViewById(android.R.id.list);
		View vote = multi.findViewById(R.id.btn_vote);
		// With nothing chosen, the refusal is the required-question toast. Each later click checks
		// the next rule.
		vote.performClick();
		assertEquals("本题为必答题", ShadowToast.getTextOfLatestToast());
		clickRow(options, 1);
		vote.performClick();
		// One choice is below the minimum of two.
		assertEquals("本题最少选择2项", ShadowToast.getTextOfLatestToast());
		clickRow(options, 0);
		clickRow(options, 2);
		clickRow(options, 3);
		vote.performClick();
		// Four choices exceed the maximum of three, so nothing is sent.
		assertEquals("本题最多选择3项", ShadowToast.getTextOfLatestToast());
		// A second click on the fourth row unchecks it.
		clickRow(options, 3);
		assertFalse(((CompoundButton) row(options, 3).findViewById(R.id.isCheakBox)).isChecked());
		// single choice: a second choice replaces the first
		NewListViewCheckBoxActivity single = poll("301");
		ListView seasons = single.findViewById(android.R.id.list);
		// A single-choice poll uses radio buttons.
		assertTrue(row(seasons, 0).findViewById(R.id.isCheakBox) instanceof RadioButton);
		clickRow(seasons, 0);
		clickRow(seasons, 2);
		assertFalse(((CompoundButton) row(seasons, 0).findViewById(R.id.isCheakBox)).isChecked());
		assertTrue(((CompoundButton) row(seasons, 2).findViewById(R.id.isCheakBox)).isChecked());
		// No vote reached the server for either poll, because every submit above was refused and
		// 301 was never submitted.
		assertNull(vote(server, "304", "1001"));
		assertNull(vote(server, "301", "1001"));
	}

	@Test
	public void aUserVotesOnceAndAnEndedPollTakesNoVote() {
		StubServer server = Backend.start();
		Backend.signIn(server, "1001");
		// already voted (306) or ended (305): the counts only, no vote button
		for (String id : new String[] { "306", "305" }) {
			NewListViewCheckBoxActivity shown = poll(id);
			assertEquals(View.GONE, shown.findViewById(R.id.subBtn).getVisibility());
			assertEquals(View.VISIBLE, row(shown.findViewById(android.R.id.list), 0).findViewById(R.id.dailyName)
					.getVisibility());
		}
		// Poll 306 holds one vote with one pick.
		assertEquals("1/1", text(row(poll("306").findViewById(android.R.id.list), 0), R.id.dailyName));
		// voted from elsewhere, or ended, while the screen was open: the server refuses and says why
		NewListViewCheckBoxActivity twice = poll("307");
		NewListViewCheckBoxActivity ended = poll("308");
		// Votes in 307 directly through the server while its screen is still open; code 0 is the
		// accepted reply.
		assertEquals(0, PollsTest.vote("307", "1001", "30702").get("code").getAsInt());
		// Ends poll 308 while its screen is open.
		server.store.find("subjects", "id", "308").addProperty("status", "4");
		for (NewListViewCheckBoxActivity screen : new NewListViewCheckBoxActivity[] { twice, ended }) {
			// Clears earlier toasts, so the wait sees only this screen's reply.
			ShadowToast.reset();
			clickRow(screen.findViewById(android.R.id.list), 0);
			screen.findViewById(R.id.btn_vote).performClick();
			Backend.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
			// the server's reason, not a network failure
			assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
			assertFalse(ShadowToast.getTextOfLatestToast().equals(screen.getString(R.string.info001)));
			// The submit area stays shown after a refusal.
			assertEquals(View.VISIBLE, screen.findViewById(R.id.subBtn).getVisibility());
		}
		// The stored vote in 307 is still the one sent directly, not row 0 of the screen.
		assertEquals("30702", vote(server, "307", "1001").getAsJsonArray("questions").get(0).getAsJsonObject()
				.getAsJsonArray("items").get(0).getAsJsonObject().get("itemId").getAsString());
		assertNull(vote(server, "308", "1001"));
	}

	@Test
	public void aResultRowOpensThePollsResultsForTheSignedInUser() {
		StubServer server = Backend.start();
		Backend.signIn(server, "1001");
		// Three picks for poll 302: two for item 30201 and one for 30204, one of them by user
		// 1001.
		for (String[] v : new String[][] { { "1001", "30201" }, { "1002", "30201" }, { "1002", "30204" } }) {
			JsonObject p = new JsonObject();
			p.addProperty("subjectId", "302");
			p.addProperty("userId", v[0]);
			p.add("questions", JsonParser.parseString("[{\"questionId\":\"3020\",\"items\":[{\"itemId\":\""
					+ v[1] + "\"}]}]"));
			server.store.list("participations").add(p);
		}
		List<String> asked = new ArrayList<>();
		// Records the voteId and userId of each results request, then answers as before.
		MessageServiceTest.replaceEndpoint(server, "ios/voteDeatil", original -> request -> {
			asked.add(request.param("voteId") + "/" + request.param("userId"));
			return original.handle(request);
		});
		// The endpoint wrapper lives in a static map and this class has no @After, so finally
		// restores it.
		try {
			NewListViewCheckBoxActivity counts = poll("302");
			clickRow(counts.findViewById(android.R.id.list), 0);
			Intent intent = next(counts);
			assertEquals(VoteActivity.class.getName(), intent.getComponent().getClassName());
			VoteActivity screen = open(VoteActivity.class, intent);
			ViewGroup items = screen.findViewById(R.id.itemLL);
			// Waits until the results container has all 16 child views.
			Backend.waitFor("the results", () -> items.getChildCount() == 16);
			View decor = screen.getWindow().getDecorView();
			assertEquals("周末做什么", text(decor, R.id.title));
			assertEquals("看电影", text(decor, 10));
			// The 2/3 and 1/3 counts follow from the three picks added above, with 0/3 for the
			// unpicked item.
			assertEquals("2/3", text(decor, 100));
			assertEquals("0/3", text(decor, 101));
			assertEquals("1/3", text(decor, 103));
			// The last request asks for poll 302 for the signed-in user 1001, not for another
			// voter.
			assertEquals("302/1001", asked.get(asked.size() - 1));
		} finally {
			MessageServiceTest.restoreEndpoints(server);
		}
	}
}
