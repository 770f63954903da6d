package com.lordanix.xqw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lordanix.xqw.utils.Constants;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Polls: creating one, my polls, a poll's results and ending it, the poll menu. */
@RunWith(RobolectricTestRunner.class)
public class PollsTest {

	// ---- helpers, also used by controll.vote.VoteTest ----

	/** Starts the screen the intent names, as the system would. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The next screen the activity started, once it has started one. */
	public static Intent next(Activity from) {
		Backend.waitFor("a screen started by " + from.getLocalClassName(),
				() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** Lays the screen out tall enough that every list row is a child view. */
	public static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 6000);
	}

	/** The row view at the list position (headers count). */
	public static View row(ListView list, int position) {
		layout((Activity) list.getContext());
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + position, row);
		return row;
	}

	public static void clickRow(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
	}

	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The first view under root showing this text. */
	public static View withText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Posts a JSON body to the stand-in server as the app does, e.g. another device voting. */
	public static JsonObject post(String path, String json) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(Constants.DOMAIN + path).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
					.getAsJsonObject();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The user votes for the options through android/subjectSubmit. */
	public static JsonObject vote(String pollId, String userId, String... itemIds) {
		StringBuilder items = new StringBuilder();
		for (String itemId : itemIds)
			items.append(items.length() == 0 ? "" : ",").append("{\"itemId\":\"" + itemId + "\",\"textContent\":\"\"}");
		return post("android/subjectSubmit?apiKey=YOUR_API_KEY", "{\"id\":\"" + pollId + "\",\"userId\":\"" + userId
				+ "\",\"userType\":\"1\",\"questions\":[{\"questionId\":\"" + pollId + "0\",\"items\":[" + items + "]}]}");
	}

	/** The user creates a text poll through ios/createVote; gives its id. */
	public static String createPoll(String userId, String title, String... options) {
		StringBuilder items = new StringBuilder();
		for (String option : options)
			items.append(items.length() == 0 ? "" : ",").append("{\"itemName\":\"" + option + "\"}");
		JsonObject reply = post("ios/createVote?apiKey=YOUR_API_KEY&voteImage=yes", "{\"title\":\"" + title
				+ "\",\"overview\":\"\",\"userId\":\"" + userId + "\",\"type\":\"1\",\"items\":[" + items + "]}");
		assertEquals(reply.toString(), 0, reply.get("code").getAsInt());
		return reply.get("id").getAsString();
	}
}
