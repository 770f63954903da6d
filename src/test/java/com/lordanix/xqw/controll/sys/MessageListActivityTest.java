/*
 * Checks the message list against the StubServer with user 1001 signed in. The first page shows
 * ten messages plus a footer, a click on the footer loads the rest, and a row opens
 * MessageViewActivity with the message's id. The view screen's WebView URL is then fetched
 * directly to check the served page. Its wait indicator hides only once the page reports full
 * progress.
 */
package com.lordanix.xqw.controll.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lordanix.xqw.Backend;
import com.lordanix.xqw.R;
import com.lordanix.xqw.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/** The messages: api/message ten a page with a "more" footer; a message opens its page under PIC_DOMAIN. */
@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {
	private StubServer server;

	@Before
	public void setUp() {
		server = Backend.start();
	}

	@Test
	public void theListPagesAndAMessageOpensItsPage() throws Exception {
		Backend.signIn(server, "1001");
		MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.commonlist);
		// The list stays hidden until the first page arrives.
		Backend.waitFor("the first page", () -> listView.getVisibility() == View.VISIBLE);
		ListAdapter rows = listView.getAdapter();
		// Ten messages plus the footer row.
		assertEquals(10 + 1, rows.getCount());
		assertEquals("年终抽奖预告", text(rows.getView(0, null, listView), R.id.title));
		assertEquals("2026-12-11 12:30", text(rows.getView(0, null, listView), R.id.time));
		View footer = rows.getView(10, null, listView);
		assertEquals(list.getString(R.string.gengduo), text(footer, R.id.foottext));

		footer.performClick();
		// Twelve messages in all: the second page adds two, and the footer text then changes from
		// the "more" prompt.
		Backend.waitFor("the second page", () -> listView.getAdapter().getCount() == 12 + 1);
		assertEquals("欢迎加入问卷调查", text(listView.getAdapter().getView(11, null, listView), R.id.title));
		assertEquals(list.getString(R.string.info054), text(footer, R.id.foottext));

		// Row 1 is the second message, whose id is 11.
		listView.performItemClick(listView.getAdapter().getView(1, null, listView), 1, 1);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(MessageViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("11", open.getStringExtra("id"));

		MessageViewActivity view = Robolectric.buildActivity(MessageViewActivity.class, open).setup().get();
		WebView web = (WebView) view.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(Constants.PIC_DOMAIN + "/xqwwap/client/message.jsp?msgId=11", url);
		// Robolectric's WebView renders nothing, so the page is fetched over HTTP to check what
		// the server returns for that URL.
		try (InputStream in = new URL(url).openStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page, page.contains("<h3>问卷奖励已发放</h3>") && page.contains("2026-12-11 11:30")
					&& page.contains("奖励10积分已发放"));
		}
		assertEquals(View.VISIBLE, view.findViewById(R.id.wait).getVisibility());
		// Progress reaches the screen only through the WebChromeClient; 100 means a fully loaded
		// page.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		Backend.waitFor("the page shown", () -> view.findViewById(R.id.wait).getVisibility() == View.GONE);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
