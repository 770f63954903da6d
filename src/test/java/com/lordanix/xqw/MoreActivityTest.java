/*
 * Opens the More page from the main screen's settings button and clicks through its rows by the
 * text they show. clickText searches the window's view tree depth-first for a shown TextView with
 * exactly that text, then climbs to the nearest clickable ancestor. That lets the test name rows
 * by their labels instead of by view ids. Each row check consumes the started intent, so the next
 * check only sees what the next click opened.
 */
package com.lordanix.xqw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lordanix.xqw.service.MessageService;
import com.lordanix.xqw.service.PushLatestSurveyService;
import com.lordanix.xqw.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The More page from the main screen's title bar: push switch, version, feedback (with pictures and text), traffic, hot activities, about. */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {
	private Application app;

	@Before
	public void setUp() {
		// The server's handle isn't kept here; starting it is enough for the requests these
		// screens make.
		Backend.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void theMorePageOpensItsParts() {
		// The main screen hosts its tabs as activities, so this must come before it is built.
		Host.allowHostedPages();
		NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		home.findViewById(R.id.setBtn).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(MoreActivity.class.getName(), intent.getComponent().getClassName());
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class, intent).setup().get();
		assertEquals("V3.6", ((TextView) more.findViewById(R.id.more_version_code)).getText().toString());

		// the push switch: on by default; off stops the push service and the start no longer starts it
		CheckBox push = (CheckBox) more.findViewById(R.id.message_push_switch);
		assertTrue(push.isChecked());
		push.performClick();
		// The switch is stored in preferences under the key from R.string._msg_push_flag, and the
		// default true passed here means an absent value would read as on.
		assertFalse(PreferenceUtil.getValue(app, "SZXQWConfig", app.getString(R.string._msg_push_flag), true));
		assertEquals(MessageService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// A fresh start page shows the effect of push off: it starts only PushLatestSurveyService,
		// and the null below proves that no second service, so no MessageService, was started.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(PushLatestSurveyService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		push.performClick();
		// Turning push back on starts MessageService again straight away.
		assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		assertOpens(more, "意见反馈", FeedbackActivity.class);
		assertOpens(more, "文字反馈", FeedbackInputActivity.class);
		assertOpens(more, "流量统计", TrafficStatisticsActivity.class);
		assertOpens(more, "热门活动", HotActivity.class);

		View about = more.findViewById(R.id.aboutBody);
		clickText(more, "关于");
		assertEquals(View.VISIBLE, about.getVisibility());
		assertEquals("版本：3.6", ((TextView) more.findViewById(R.id.versionName)).getText().toString());
		// Back on the about view returns to the main body instead of closing the page.
		more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, about.getVisibility());
		assertEquals(View.VISIBLE, more.findViewById(R.id.moreBody).getVisibility());
	}

	private static void assertOpens(Activity activity, String row, Class<?> screen) {
		clickText(activity, row);
		assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** Clicks the row (or view) that shows the text. */
	public static void clickText(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null)
			throw new AssertionError("no view shows " + text);
		// Labels are usually not clickable themselves; their row is.
		while (!view.isClickable())
			view = (View) view.getParent();
		view.performClick();
	}

	private static View find(View view, String text) {
		// Only shown views match, so a label inside a hidden body isn't picked; the first match in
		// depth-first order wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown())
			return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
