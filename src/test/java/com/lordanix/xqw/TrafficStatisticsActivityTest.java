/*
 * Checks that the traffic statistics screen sums stored traffic rows against the saved server
 * date. Rows dated that day give today's figure, rows of that month give the month's figure, and
 * the day chart scrolls to that day. Without any saved date the screen shows a message dialog and
 * closes once the dialog is dismissed.
 */
package com.lordanix.xqw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.lordanix.xqw.db.DatabaseController;
import com.lordanix.xqw.db.TimeOperation;
import com.lordanix.xqw.db.TrafficData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Traffic statistics: today's and this month's traffic from the traffic table, by the server's date. */
@RunWith(RobolectricTestRunner.class)
public class TrafficStatisticsActivityTest {
	/**
	 * Bytes in a megabyte, so the rows below read directly as the screen's M figures.
	 */
	private static final long MB = 1024 * 1024;
	private Application app;

	@Before
	public void setUp() {
		Backend.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void todayAndThisMonthAreShownAndTheChartScrolledToToday() {
		TimeOperation.saveTime(app, "20261215"); // the server's date of the last reply
		DatabaseController db = DatabaseController.getInstance(app);
		// The month total comes from the second and third values of each row: 0 + 1 MB on the 1st,
		// 0.5 + 0 on the 14th and 1.5 + 0.5 on the 15th make 3.5 MB, shown as "3.5M". Only the
		// 15th is today, so today reads "2M".
		db.insert(new TrafficData(1, 0, MB, "20261201"));
		db.insert(new TrafficData(0, MB / 2, 0, "20261214"));
		db.insert(new TrafficData(0, 3 * MB / 2, MB / 2, "20261215"));

		TrafficStatisticsActivity traffic = Robolectric.buildActivity(TrafficStatisticsActivity.class).setup().get();
		TextView month = (TextView) traffic.findViewById(R.id.month_traffic);
		// The figures are not set when setup returns, so the test polls for the month text before
		// reading either figure.
		Backend.waitFor("the month's traffic", () -> month.getText().length() > 0);
		assertEquals("2M", ((TextView) traffic.findViewById(R.id.today_traffic)).getText().toString());
		assertEquals("3.5M", month.getText().toString());
		HorizontalScrollView chart = (HorizontalScrollView) traffic.findViewById(R.id.horizontal_scroll_view);
		// A chart column is 75 px on a 480 px wide screen, scaled to the real width. At 480 px the
		// 15th lies 14 columns in, at 1050 px.
		int column = (int) (75f * app.getResources().getDisplayMetrics().widthPixels / 480f);
		// a smooth scroll moves at each drawn frame, and nothing is drawn here: let it end, then take its place
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// computeScroll applies the scroller's finished position to scrollX, which drawing would
		// otherwise do.
		chart.computeScroll();
		assertEquals(14 * column, chart.getScrollX());
	}

	@Test
	public void withoutAServerDateItSaysSoAndCloses() {
		// Nothing calls TimeOperation.saveTime here, so no server date is saved and the screen
		// opens the dialog instead of loading traffic.
		TrafficStatisticsActivity traffic = Robolectric.buildActivity(TrafficStatisticsActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.no_native_time),
				((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		dialog.findViewById(R.id.ok).performClick();
		assertTrue(traffic.isFinishing());
	}
}
