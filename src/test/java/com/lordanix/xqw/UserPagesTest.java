/*
 * Walks the signed-in user's own screens end to end against the StubServer: personal centre,
 * profile editing, avatar capture and crop, phone binding, sign-in instructions, WeChat awards and
 * full-screen pictures. Each test signs in through Backend and builds real activities with
 * Robolectric. It follows the intents they start with follow or click, and waits with
 * Backend.waitFor for replies that arrive asynchronously. Results are checked both on screen and
 * in server.store, which is reached through user and field. The static helpers are also used by
 * UserPagesRulesTest, so a change to them affects both classes.
 */
package com.lordanix.xqw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lordanix.xqw.crop.CropImage;
import com.lordanix.xqw.touchpic.ImageViewTouch;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubserver.StubServer;

/** The user's own pages, each job through the real screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UserPagesTest {
	private StubServer server;

	@Before
	public void setUp() {
		server = Backend.start();
	}

	@Test
	public void personalCentreShowsTheUserAndTheCheckInStateAndOpensEachRow() {
		// Giving user 1001 a picture path makes the centre load an avatar and pass that path on to
		// the WeChat award screen.
		user("1001").addProperty("pic", "/pic/gift.png");
		Backend.signIn(server, "1001");
		PersonalCenterActivity centre = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();

		Backend.waitFor("the user", () -> shown(centre, R.id.setBody));
		assertEquals("zhangsan", text(centre, R.id.name));
		assertEquals("20", text(centre, R.id.hfyenum));
		assertEquals("500", text(centre, R.id.jifennum));
		// The picture loaded from the server is 120 px wide, so waiting on that width waits for
		// the download.
		Backend.waitFor("the avatar", () -> bitmap(centre, R.id.pic).getWidth() == 120);
		// not checked in today: the sign-in button, and the first time the guide over the rows
		Backend.waitFor("the check-in state", () -> shown(centre, R.id.jiezhao));
		assertTrue(shown(centre, R.id.activity_sign));
		// While the guide covers the rows, lay2 is disabled; tapping yindao hides the guide and
		// enables lay2 again.
		assertFalse(centre.findViewById(R.id.lay2).isEnabled());
		centre.findViewById(R.id.yindao).performClick();
		assertFalse(shown(centre, R.id.jiezhao));
		assertTrue(centre.findViewById(R.id.lay2).isEnabled());

		// click taps a view and returns the intent it started, so each row is checked by the
		// screen it opens.
		assertEquals(FeeExchangeActivity.class.getName(), click(centre, R.id.lay1).getComponent().getClassName());
		Intent award = click(centre, R.id.lay2);
		assertEquals(CommonListActivity.class.getName(), award.getComponent().getClassName());
		assertEquals("zhongjiang", award.getStringExtra("from"));
		assertEquals(MyFaverateActivity.class.getName(), click(centre, R.id.lay3).getComponent().getClassName());
		assertEquals(MyVoteListActivity.class.getName(), click(centre, R.id.lay5).getComponent().getClassName());
		assertEquals(PersonInformationActivity.class.getName(), click(centre, R.id.pic).getComponent().getClassName());
		Intent weixin = click(centre, R.id.weiXin);
		assertEquals(WeixinAwardActivity.class.getName(), weixin.getComponent().getClassName());
		assertEquals("20", weixin.getStringExtra("hfyenum"));
		assertEquals("/pic/gift.png", weixin.getStringExtra("picurl"));
		// With a phone already bound, lay4 shows the number in a dialog instead of opening the
		// binding screen.
		centre.findViewById(R.id.lay4).performClick();
		assertEquals("您绑定的手机号码为：13812345678", ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.dialog_message)).getText().toString());
		// Starting the check-in screen also finishes the centre.
		assertEquals(YaoYaoActivity.class.getName(), click(centre, R.id.activity_sign).getComponent().getClassName());
		assertTrue(centre.isFinishing());
	}

	@Test
	public void editTheProfileGenderBirthdayRealNameAndIdCard() {
		Backend.signIn(server, "1001");
		// The controller is kept so that back can deliver the input screens' result intents to
		// this same activity.
		ActivityController<PersonInformationActivity> controller = Robolectric
				.buildActivity(PersonInformationActivity.class).setup();
		PersonInformationActivity info = controller.get();
		Backend.waitFor("the profile", () -> shown(info, R.id.setBody));
		assertEquals("男", text(info, R.id.sex));
		assertEquals("1990-05-01", text(info, R.id.birthday));

		info.findViewById(R.id.sexrelate).performClick();
		// Item 0 of the gender dialog saves sex 2 on the server; reopened, the profile shows it as
		// 女.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Backend.waitFor("the gender saved", () -> "2".equals(field("1001", "sex")));

		info.findViewById(R.id.birthdayrelate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 2 is March and the saved birthday is
		// 1992-03-05.
		date.updateDate(1992, 2, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.waitFor("the birthday saved", () -> "1992-03-05".equals(field("1001", "birthday")));

		info.findViewById(R.id.realnamerelate).performClick();
		RealNameInputActivity realName = follow(info, RealNameInputActivity.class);
		((EditText) realName.findViewById(R.id.realnameinput)).setText("张三丰");
		realName.findViewById(R.id.ok).performClick();
		// The input screen starts the profile screen with the new name. back hands that intent to
		// the existing activity, which shows the name even before the server has saved it.
		back(controller, shadowOf(realName).getNextStartedActivity());
		assertEquals("张三丰", text(info, R.id.realname));
		Backend.waitFor("the real name saved", () -> "张三丰".equals(field("1001", "realName")));

		info.findViewById(R.id.cardnorelate).performClick();
		CardNoInputActivity cardNo = follow(info, CardNoInputActivity.class);
		EditText input = (EditText) cardNo.findViewById(R.id.cardnoinput);
		input.setText("11010119901307123X"); // month 13
		cardNo.findViewById(R.id.ok).performClick();
		assertEquals("请输入正确的身份证号", ShadowToast.getTextOfLatestToast());
		// A rejected number starts nothing, so the profile screen is not returned to.
		assertEquals(null, shadowOf(cardNo).getNextStartedActivity());
		input.setText("11010119900307123X");
		cardNo.findViewById(R.id.ok).performClick();
		back(controller, shadowOf(cardNo).getNextStartedActivity());
		assertEquals("11010119900307123X", text(info, R.id.cardno));
		Backend.waitFor("the card number saved", () -> "11010119900307123X".equals(field("1001", "cardNo")));

		// opened again, the profile shows what was saved
		PersonInformationActivity again = Robolectric.buildActivity(PersonInformationActivity.class).setup().get();
		Backend.waitFor("the profile", () -> shown(again, R.id.setBody));
		assertEquals("女", text(again, R.id.sex));
		assertEquals("1992-03-05", text(again, R.id.birthday));
		assertEquals("张三丰", text(again, R.id.realname));
		assertEquals("11010119900307123X", text(again, R.id.cardno));
	}

	@Test
	public void changeTheAvatarTakePhotoCropUploadAndShow() {
		Backend.signIn(server, "1001");
		PersonInformationActivity info = Robolectric.buildActivity(PersonInformationActivity.class).setup().get();
		Backend.waitFor("the profile", () -> shown(info, R.id.setBody));

		info.findViewById(R.id.picrelate).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 相机拍摄
		IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
		// The camera is asked for with the standard capture action; the bitmap returns in the
		// result's data extra.
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		// A red 600 x 400 photo, wider than tall, so the crop's change of aspect can be seen.
		Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));

		IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
		CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		cropImage.findViewById(R.id.save).performClick();
		Bitmap cropped = shadowOf(cropImage).getResultIntent().getParcelableExtra("data");
		// The crop result keeps a 277:373 aspect, about 0.743 of width per unit of height, within
		// 0.02.
		assertEquals(277f / 373f, cropped.getWidth() / (float) cropped.getHeight(), 0.02);
		shadowOf(info).receiveResult(crop.intent, shadowOf(cropImage).getResultCode(),
				shadowOf(cropImage).getResultIntent());
		// Right after the crop the screen shows a 70 px wide image. Later the width becomes the
		// cropped one, which shows the stored copy has been loaded.
		assertEquals(70, bitmap(info, R.id.pic).getWidth());

		Backend.waitFor("the upload", () -> !field("1001", "pic").isEmpty());
		// the screen shows the picture as the server keeps it
		Backend.waitFor("the stored avatar", () -> bitmap(info, R.id.pic).getWidth() == cropped.getWidth());

		// A new centre loads the same stored picture, again matched by width.
		PersonalCenterActivity centre = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
		Backend.waitFor("the avatar in the personal centre",
				() -> bitmap(centre, R.id.pic).getWidth() == cropped.getWidth());
	}

	@Test
	public void bindAPhoneNumberThatThePersonalCentreThenShows() {
		// User 1002 starts without a phone, so lay4 opens the binding screen rather than the
		// dialog.
		user("1002").addProperty("terminalid", "");
		Backend.signIn(server, "1002");
		PersonalCenterActivity centre = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
		Backend.waitFor("the user", () -> shown(centre, R.id.setBody));
		centre.findViewById(R.id.lay4).performClick();
		BundingTelephoneActivity bind = follow(centre, BundingTelephoneActivity.class);

		((EditText) bind.findViewById(R.id.terminalId)).setText("13700001111");
		bind.findViewById(R.id.obtainyzm).performClick();
		Backend.waitFor("the code sent", () -> "验证码已发送，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
		// The code is read from the server's smsCodes record for the user, since the screen never
		// receives it.
		String code = server.store.find("smsCodes", "userId", "1002").get("code").getAsString();
		((EditText) bind.findViewById(R.id.yzm)).setText(code);
		bind.findViewById(R.id.bundingconfirm).performClick();
		// The binding screen finishes once the server has accepted the code.
		Backend.waitFor("the binding", bind::isFinishing);

		assertEquals("13700001111", field("1002", "terminalid"));
		// The number is stored both on the server and in the local preferences under
		// _userterminalid. The centre that is already open then shows it in its lay4 dialog.
		assertEquals("13700001111", PreferenceUtil.getValue(centre, "SZXQWConfig",
				centre.getString(R.string._userterminalid), ""));
		centre.findViewById(R.id.lay4).performClick();
		assertEquals("您绑定的手机号码为：13700001111", ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.dialog_message)).getText().toString());
	}

	@Test
	public void signInInstructionsShowTheRulesTheyAreGiven() {
		Backend.signIn(server, "1001");
		// Reads the rules straight from the server's preregistration reply so that both screens
		// can be compared with it.
		String rules = get("api/preregistration?apiKey=YOUR_API_KEY&userId=1001").get("desc").getAsString();
		PersonalCenterActivity centre = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
		// Waiting for activity_sign waits for the check-in reply before the instructions row is
		// tapped.
		Backend.waitFor("the check-in state", () -> shown(centre, R.id.activity_sign));
		centre.findViewById(R.id.activity_instruction).performClick();
		SignInstructionActivity fromCentre = follow(centre, SignInstructionActivity.class);
		assertEquals(rules, text(fromCentre, R.id.activity_rule));

		// The shake screen reaches the same instructions through its sm button once its wait view
		// is gone.
		YaoYaoActivity shake = Robolectric.buildActivity(YaoYaoActivity.class).setup().get();
		Backend.waitFor("the shake screen", () -> !shown(shake, R.id.wait));
		shake.findViewById(R.id.sm).performClick();
		assertEquals(rules, text(follow(shake, SignInstructionActivity.class), R.id.activity_rule));
	}

	@Test
	public void weixinAwardListAndClaim() {
		Backend.signIn(server, "1001");
		PersonalCenterActivity centre = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
		Backend.waitFor("the user", () -> shown(centre, R.id.setBody));
		centre.findViewById(R.id.weiXin).performClick();
		WeixinAwardActivity award = follow(centre, WeixinAwardActivity.class);
		// The phone and points come from the intent the centre built, so they show before any
		// request returns.
		assertEquals("13812345678", text(award, R.id.phoneNumView));
		assertEquals("500", text(award, R.id.pointView));

		ListView list = (ListView) award.findViewById(R.id.wxListView);
		Backend.waitFor("the awards", () -> list.getChildCount() == 3);
		// Button texts by row: row 1 already claimed, row 2 expired, row 0 claimable.
		assertEquals("已领取", rowButton(list, 1).getText().toString());
		assertEquals("已过期", rowButton(list, 2).getText().toString());
		assertEquals("领取", rowButton(list, 0).getText().toString());
		rowButton(list, 0).performClick();
		// A claim sets the award's status to 1 and shows contView with the prize name and the
		// award code the server assigned.
		Backend.waitFor("the claim", () -> shown(award, R.id.contView));
		JsonObject claimed = server.store.find("weixinAwards", "id", "1");
		assertEquals("1", claimed.get("status").getAsString());
		assertEquals("10元话费\n领奖码：" + claimed.get("awardCode").getAsString(), text(award, R.id.contView));
		// The list redraws row 0 as claimed after the claim.
		Backend.waitFor("the row redrawn", () -> "已领取".equals(rowButton(list, 0).getText().toString()));
	}

	@Test
	public void fullScreenPicturesZoomAndPan() {
		user("1001").addProperty("pic", "/pic/gift.png");
		Backend.signIn(server, "1001");
		PersonInformationActivity info = Robolectric.buildActivity(PersonInformationActivity.class).setup().get();
		Backend.waitFor("the profile", () -> shown(info, R.id.setBody));
		info.findViewById(R.id.pic).performClick();
		TouchPicActivity touch = follow(info, TouchPicActivity.class);
		ViewPager pager = (ViewPager) touch.findViewById(R.id.viewPager);
		Backend.waitFor("the picture", () -> pager.getChildCount() == 1 && !shown(touch, R.id.wait));
		ImageViewTouch image = (ImageViewTouch) pager.getChildAt(0);
		// The page shows the user's 120 px avatar.
		assertEquals(120, image.mBitmapDisplayed.getBitmap().getWidth());

		float cx = image.getWidth() / 2f, cy = image.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Pinch: two fingers start 100 px apart around the centre and spread by 10 px on each side
		// per move. They end 200 px apart, so the distance doubles and so should the scale.
		pager.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, cx - 50, cy));
		// The pointer-down and pointer-up actions carry pointer index 1 in their index bits,
		// marking the second finger as the one going down or up.
		pager.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy));
		for (int i = 1; i <= 5; i++) {
			pager.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, cx - 50 - 10 * i, cy, cx + 50 + 10 * i, cy));
		}
		pager.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 100, cy, cx + 100, cy));
		pager.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, cx - 100, cy));
		// Idling a second lets any scale animation settle before the scale is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2f, image.getScale(), 0.05);

		// Index 2 of the matrix values is the x translation. A one-finger drag of 50 px right and
		// down must move it by more than a pixel.
		float[] before = new float[9], after = new float[9];
		image.getImageViewMatrix().getValues(before);
		t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, cx, cy));
		for (int i = 1; i <= 5; i++) {
			pager.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, cx + 10 * i, cy + 10 * i));
		}
		pager.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, cx + 50, cy + 50));
		image.getImageViewMatrix().getValues(after);
		assertNotEquals(before[2], after[2], 1f);

		// the single-picture screen (a prize's picture), downloaded and then from the cache
		for (int i = 0; i < 2; i++) {
			// The same URL is used both times, so the second screen can be served from the cache.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewTouchPicActivity.class)
					.putExtra("picurl", server.url("/pic/gift.png"));
			NewTouchPicActivity single = Robolectric.buildActivity(NewTouchPicActivity.class, intent).setup().get();
			Backend.waitFor("the prize picture", () -> !shown(single, R.id.wait));
			ViewPager singlePager = (ViewPager) single.findViewById(R.id.viewPager);
			assertEquals(120, ((ImageViewTouch) singlePager.getChildAt(0)).mBitmapDisplayed.getBitmap().getWidth());
		}
	}

	// ---- helpers

	private JsonObject user(String id) {
		// Returns the store's record itself: addProperty on it changes what the server answers
		// with.
		return server.store.find("users", "id", id);
	}

	private String field(String userId, String name) {
		// Gson's get returns null for a missing field, so reading a field that the record lacks
		// throws a NullPointerException.
		return user(userId).get(name).getAsString();
	}

	/**
	 * Opens Constants.DOMAIN plus the path with a plain URL stream and parses the reply as one
	 * JSON object; any failure becomes an AssertionError.
	 */
	private JsonObject get(String path) {
		try (InputStreamReader in = new InputStreamReader(new URL(Constants.DOMAIN + path).openStream(),
				StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(in).getAsJsonObject();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Takes the next intent the activity started, checks its target class, and builds that
	 * activity through setup with the same intent, so extras reach it as in the app. If nothing
	 * was started, the intent is null and the call throws.
	 */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The screen below gets the intent of the one on top that goes back to it (singleTop). */
	static void back(ActivityController<?> below, Intent intent) {
		// Follows the lifecycle of an activity brought back to the front: paused and stopped while
		// covered, the new intent delivered, then restarted and resumed.
		below.pause().stop();
		below.newIntent(intent);
		below.restart().resume();
	}

	static Intent click(Activity activity, int id) {
		// The started intent is consumed, so a second call sees the next one or null.
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	static boolean shown(Activity activity, int id) {
		// isShown is false when the view or any ancestor is not visible, so a hidden parent layout
		// also counts.
		return activity.findViewById(id).isShown();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static Bitmap bitmap(Activity activity, int id) {
		// Assumes the ImageView holds a BitmapDrawable; any other drawable throws a
		// ClassCastException.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
	}

	static TextView rowButton(ListView list, int row) {
		// getChildAt counts visible rows, so row matches the data position only while the list
		// shows its first item at the top.
		return (TextView) list.getChildAt(row).findViewById(R.id.lqBtn);
	}

	/**
	 * Builds an event with one finger pointer per x, y pair, ids counting from 0, all sharing the
	 * gesture's down time.
	 */
	private static MotionEvent touch(long down, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Sleeping 10 ms makes each event's time later than the one before, so the gesture spans
		// real time.
		SystemClock.sleep(10);
		// After the coordinates come zero meta and button state, precision 1 in x and y, and zero
		// device id, edge flags, source and flags.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0,
				0);
	}
}
