/*
 * Checks a single news row: a one-item list goes through ListNewsItemAdapter.getView, and the
 * title, time and desc views must show the three strings given to NewItem, in constructor order.
 */
package com.lordanix.xqw.adatpter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lordanix.xqw.R;
import com.lordanix.xqw.domain.NewItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The news list's rows. */
@RunWith(RobolectricTestRunner.class)
public class ListNewsItemAdapterTest {

	@Test
	public void aNewRowShowsTheTitleTimeAndSummary() {
		List<NewItem> news = new ArrayList<NewItem>();
		news.add(new NewItem("新版上线", "2026-12-01", "更快更稳"));
		ListNewsItemAdapter adapter = new ListNewsItemAdapter(RuntimeEnvironment.getApplication(), news);
		// The FrameLayout only serves as the parent argument; with a null convertView the adapter
		// builds a fresh row.
		View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		assertEquals("新版上线", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("2026-12-01", ((TextView) row.findViewById(R.id.time)).getText().toString());
		assertEquals("更快更稳", ((TextView) row.findViewById(R.id.desc)).getText().toString());
	}
}
