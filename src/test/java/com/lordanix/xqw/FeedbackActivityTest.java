/*
 * Tests the feedback screen's picture grid and its submission to the stub server. installGallery
 * registers a media provider that answers every picked image with one PNG copied into the cache
 * dir. pick taps the grid's last tile and feeds the gallery result back to the activity. The
 * grid's last item is an add tile until four pictures are chosen, so a full grid holds four
 * pictures and an emptier one holds its pictures plus the add tile.
 */
package com.lordanix.xqw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import stubserver.StubServer;

/** Feedback with pictures: api/userFeedbackAndroid, multipart with up to four pictures picked from the gallery. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
	private StubServer server;
	private FeedbackActivity feedback;
	private GridView pictures;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		// Called for every test, since each test gets a new application whose cache dir and
		// provider registration must be set again.
		installGallery();
	}

	/** The gallery: every picked image is a PNG of the stand-in server's pictures. */
	static void installGallery() throws Exception {
		// A real file is written because the provider returns only its path, which is then read
		// from disk.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		try (InputStream in = StubServer.class.getResourceAsStream("/pic/survey.png")) {
			Files.write(png.toPath(), in.readAllBytes());
		}
		// Static, because the provider instance is created by Robolectric and reads the path from
		// here.
		Gallery.path = png.getPath();
		// Registered under MediaStore.AUTHORITY, so queries on the picked media URI reach Gallery.
		Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
	}

	private void open() {
		feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		pictures = (GridView) feedback.findViewById(R.id.mListView);
	}

	@Test
	public void feedbackWithTwoPicturesIsStored() throws Exception {
		Backend.signIn(server, "1001");
		open();
		pick();
		pick();
		// Two pictures plus the add tile give 3 items.
		assertEquals(3, pictures.getAdapter().getCount());
		// Clicked before submitting; the stored record is then expected to carry type "2".
		feedback.findViewById(R.id.dshBtn).performClick();
		((EditText) feedback.findViewById(R.id.workExpressionView)).setText("上传头像后闪退");
		feedback.findViewById(R.id.submitBtn).performClick();

		// The server stores the feedback with the user id, the type, the text and the two
		// pictures.
		Backend.waitFor("the feedback", () -> server.store.list("feedback").size() == 1);
		JsonObject stored = server.store.list("feedback").get(0).getAsJsonObject();
		assertEquals("1001", stored.get("userId").getAsString());
		assertEquals("2", stored.get("type").getAsString());
		assertEquals("上传头像后闪退", stored.get("message").getAsString());
		assertEquals(2, stored.getAsJsonArray("pics").size());
		Backend.waitFor("the screen closed", feedback::isFinishing);
		assertEquals("感谢您的反馈，我们会尽快处理！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void atMostFourPicturesAndTextIsNeededAndALoginForTheServer() {
		// No sign-in here, so the request is refused by the server, not by the screen.
		open();
		for (int i = 0; i < 4; i++)
			pick();
		assertEquals(4, pictures.getAdapter().getCount());
		// After four picks the fourth item is a picture, not the add tile drawn with
		// R.drawable.jia.
		assertFalse(pictures.getAdapter().getItem(3).toString().contains("filePath=" + R.drawable.jia));
		// Deleting one picture brings the add tile back as the fourth item, so the count stays at
		// 4.
		pictures.getAdapter().getView(0, null, pictures).findViewById(R.id.delBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, pictures.getAdapter().getCount());
		assertTrue(pictures.getAdapter().getItem(3).toString().contains("filePath=" + R.drawable.jia));

		// The empty-text check comes before any request, even without a login.
		feedback.findViewById(R.id.submitBtn).performClick();
		assertEquals("请填写意见！", ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.workExpressionView)).setText("没有登录也能提交吗");
		feedback.findViewById(R.id.submitBtn).performClick();
		Backend.waitFor("the refusal", () -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(feedback.isFinishing());
		assertEquals(0, server.store.list("feedback").size());
	}

	private void pick() {
		pick(feedback, pictures);
	}

	/** Taps the add tile and answers the gallery with a picture. */
	static void pick(FeedbackActivity feedback, GridView pictures) {
		// The last item is always the add tile here, so pick works only while the grid holds fewer
		// than four pictures.
		int last = pictures.getAdapter().getCount() - 1;
		pictures.performItemClick(pictures.getAdapter().getView(last, null, pictures), last, last);
		// Taking the recorded start removes it, so each call answers its own pick request.
		ShadowActivity.IntentForResult request = shadowOf(feedback).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		// The URI ends in "1", but Gallery ignores the URI, so every pick resolves to the same
		// file.
		shadowOf(feedback).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		shadowOf(Looper.getMainLooper()).idle(); // the grid binds its rows (the adapter drops the add tile past four)
	}

	/** The gallery's media provider: answers the picked image's file path. */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A single row with only the DATA column, which is where the activity reads the file
			// path.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
