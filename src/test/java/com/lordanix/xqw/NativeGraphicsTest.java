/*
 * Runs the gallery-pick flow of the feedback screen under native graphics, so the picture is
 * actually decoded from its file. FeedbackActivityTest's helpers put a picture in the gallery and
 * pick it from the screen's grid.
 */
package com.lordanix.xqw;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Pictures read from files under the native graphics of the start command (AppStart): the host must open java.io to
 * Robolectric (surefire's argLine). It doesn't start the stand-in server: this sandbox is not the other tests' one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeGraphicsTest {

	@Test
	public void aGalleryPictureIsReadFromItsFile() throws Exception {
		// Has to run before the screen is built so the gallery already holds the picture.
		FeedbackActivityTest.installGallery();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		GridView pictures = (GridView) feedback.findViewById(R.id.mListView);
		FeedbackActivityTest.pick(feedback, pictures);
		// The grid's count after one pick shows that the picture was read and added.
		assertEquals(2, pictures.getAdapter().getCount());
	}
}
