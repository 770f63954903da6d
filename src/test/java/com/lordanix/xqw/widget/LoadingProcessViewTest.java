/*
 * Counts invalidate() calls on an anonymous LoadingProcessView subclass to check that each
 * setProgress(..., true) requests one redraw.
 */
package com.lordanix.xqw.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The loading bar. */
@RunWith(RobolectricTestRunner.class)
public class LoadingProcessViewTest {

	@Test
	public void eachNewProgressAsksForARedraw() {
		int[] redraws = { 0 };
		LoadingProcessView bar = new LoadingProcessView(RuntimeEnvironment.getApplication()) {
			@Override
			public void invalidate() {
				redraws[0]++;
				super.invalidate();
			}
		};
		// Zeroed after construction so that only the two setProgress calls are counted.
		redraws[0] = 0;
		bar.setProgress(30, true);
		bar.setProgress(60, true);
		assertEquals(2, redraws[0]);
	}
}
