package com.lordanix.xqw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * Pictures read from files under the native graphics of the start command (AppStart): the host must open java.io to
 * Robolectric (surefire's argLine). It doesn't start the stand-in server: this sandbox is not the other tests' one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeGraphicsTest {

	@Test
	public void aGalleryPictureIsReadFromItsFile() throws Exception {
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		try (InputStream in = StubServer.class.getResourceAsStream("/pic/survey.png")) {
			Files.write(png.toPath(), in.readAllBytes());
		}
		FeedbackActivityTest.Gallery.path = png.getPath();
		Robolectric.buildContentProvider(FeedbackActivityTest.Gallery.class).create(MediaStore.AUTHORITY);
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		GridView pictures = (GridView) feedback.findViewById(R.id.mListView);

		pictures.performItemClick(pictures.getAdapter().getView(0, null, pictures), 0, 0);
		ShadowActivity.IntentForResult request = shadowOf(feedback).getNextStartedActivityForResult();
		shadowOf(feedback).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pictures.getAdapter().getCount());
	}
}
