/*
 * Types Chinese text into the feedback field, presses confirm, and checks both what reaches the
 * server's feedback store and what the screen shows. The first test signs a user in, so the
 * submission goes through. The second builds the screen with no user signed in, which opens the
 * login screen at once, while the empty and the 141-character inputs are still answered with
 * toasts and nothing is stored.
 */
package com.lordanix.xqw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Text feedback: api/userFeedback with the text, its whitespace removed, at most 140 characters. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackInputActivityTest {
	private StubServer server;

	@Before
	public void setUp() {
		server = Backend.start();
	}

	@Test
	public void textFeedbackIsStoredAndTheFieldCleared() {
		Backend.signIn(server, "1001");
		FeedbackInputActivity input = Robolectric.buildActivity(FeedbackInputActivity.class).setup().get();
		EditText text = (EditText) input.findViewById(R.id.feedbackinput);
		text.setText("希望增加 夜间模式\n谢谢");
		input.findViewById(R.id.confirm).performClick();
		// The click doesn't wait for the server, so the store is polled until its single record
		// appears instead of being read right away.
		Backend.waitFor("the feedback", () -> server.store.list("feedback").size() == 1);
		// The space and the newline are both gone from the stored message, and the characters
		// around them keep their order.
		assertEquals("希望增加夜间模式谢谢",
				server.store.list("feedback").get(0).getAsJsonObject().get("message").getAsString());
		// The field is cleared only after the upload succeeds, so it is awaited like the upload.
		Backend.waitFor("the field cleared", () -> text.getText().length() == 0);
		assertEquals(input.getString(R.string.info032), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyOrLongerThan140IsRefusedAndNoLoginOpensTheLogin() {
		FeedbackInputActivity input = Robolectric.buildActivity(FeedbackInputActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(input).getNextStartedActivity().getComponent().getClassName());
		EditText text = (EditText) input.findViewById(R.id.feedbackinput);
		input.findViewById(R.id.confirm).performClick();
		assertEquals(input.getString(R.string.info030), ShadowToast.getTextOfLatestToast());
		// new char[141] holds 141 NUL characters, and replacing each of them gives a string one
		// character past the 140 limit.
		text.setText(new String(new char[141]).replace('\0', '好'));
		input.findViewById(R.id.confirm).performClick();
		assertEquals(input.getString(R.string.info031), ShadowToast.getTextOfLatestToast());
		// Neither refused submission may reach the server.
		assertEquals(0, server.store.list("feedback").size());
	}
}
