/*
 * Drives the personal centre, phone binding, WeChat award, profile picture and full-screen picture
 * screens into their refusal and cancel branches against the StubServer. Each test seeds or edits
 * records in server.store, signs a user in through Backend, builds the real activities with
 * Robolectric, and then checks toasts, visibility and what the store holds afterwards. Server
 * replies arrive asynchronously, so every check on them goes through Backend.waitFor. The screen
 * helpers come from UserPagesTest, so both classes read screens the same way.
 */
package com.lordanix.xqw;

import static com.lordanix.xqw.UserPagesTest.follow;
import static com.lordanix.xqw.UserPagesTest.rowButton;
import static com.lordanix.xqw.UserPagesTest.shown;
import static com.lordanix.xqw.UserPagesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lordanix.xqw.crop.CropImage;
import com.lordanix.xqw.touchpic.ImageViewTouch;
import com.lordanix.xqw.utils.Des3;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The rules the user's own pages rest on: the check-in branches, the binding and claim refusals, cancelled pictures. */
@RunWith(RobolectricTestRunner.class)
public class UserPagesRulesTest {
	private StubServer server;
	private Context context;

	@Before
	public void setUp() {
		// Every test gets the server from Backend.start and edits its store and clock directly
		// rather than through requests.
		server = Backend.start();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void personalCentreCheckInGuideCompanionSignOnAndRefusedLogin() {
		Backend.signIn(server, "1001");
		JsonObject checkin = new JsonObject();
		checkin.addProperty("userId", "1001");
		// The check-in record takes the first eight characters of the server's time, e.g. 20261215
		// from 20261215100000, so it counts as today.
		checkin.addProperty("date", server.now().substring(0, 8));
		server.store.list("checkins").add(checkin);
		PersonalCenterActivity signed = centre();
		waitForCheckIn(signed);
		// Already checked in: neither the sign-in button nor the guide overlay is shown.
		assertFalse(shown(signed, R.id.activity_sign));
		assertFalse(shown(signed, R.id.jiezhao));

		// not checked in, the guide already seen: the button without the guide
		server.store.list("checkins").remove(checkin);
		save(R.string._encodeFrontUserId, "f1002"); // signed on by the companion app as lisi
		save(R.string._userid, "1002");
		// Marks the first-run guide as already seen, which is why jiezhao stays hidden below.
		PreferenceUtil.saveValue(context, "SZXQWConfig", "isFrist", true);
		PersonalCenterActivity companion = centre();
		waitForCheckIn(companion);
		// The name and points are those of user 1002, the account the saved ids point to.
		assertEquals("lisi", text(companion, R.id.name));
		assertEquals("30", text(companion, R.id.jifennum));
		assertTrue(shown(companion, R.id.activity_sign));
		assertFalse(shown(companion, R.id.jiezhao));

		// With the encoded front user id cleared, the centre signs in with the stored password,
		// here an encrypted wrong one. The server refuses, so the info001 toast appears.
		save(R.string._encodeFrontUserId, "");
		save(R.string._password, des3("wrong1"));
		centre();
		Backend.waitFor("the refusal", () -> context.getString(R.string.info001).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void bindingRefusesABadNumberAnotherUsersNumberAWrongAndAnExpiredCode() {
		// User 1002 starts without a bound phone, so the award click leads through a dialog to the
		// binding screen.
		server.store.find("users", "id", "1002").addProperty("terminalid", "");
		Backend.signIn(server, "1002");
		PersonalCenterActivity centre = centre();
		Backend.waitFor("the user", () -> shown(centre, R.id.setBody));
		// the WeChat award needs a bound phone first
		centre.findViewById(R.id.weiXin).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		BundingTelephoneActivity bind = follow(centre, BundingTelephoneActivity.class);
		EditText number = (EditText) bind.findViewById(R.id.terminalId);
		EditText code = (EditText) bind.findViewById(R.id.yzm);

		// Ten digits fail the local number check before any request is sent.
		number.setText("1381234567");
		bind.findViewById(R.id.obtainyzm).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		number.setText("13812345678"); // zhangsan's
		bind.findViewById(R.id.obtainyzm).performClick();
		Backend.waitFor("the refusal", () -> "该手机号码已被其他账号绑定".equals(ShadowToast.getTextOfLatestToast()));
		// A refused number must leave no SMS code stored on the server.
		assertEquals(0, server.store.list("smsCodes").size());

		// The server clock is fixed so the code's age can be controlled further down.
		server.setNow("20261215100000");
		number.setText("13700002222");
		bind.findViewById(R.id.obtainyzm).performClick();
		Backend.waitFor("the code sent", () -> "验证码已发送，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
		bind.findViewById(R.id.bundingconfirm).performClick();
		// An empty code is rejected locally, before the server is asked.
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		String sent = server.store.find("smsCodes", "userId", "1002").get("code").getAsString();
		// Picks a code certain to differ from the one sent: 111111 if the sent one is 000000,
		// otherwise 000000.
		code.setText(sent.equals("000000") ? "111111" : "000000");
		bind.findViewById(R.id.bundingconfirm).performClick();
		Backend.waitFor("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// Moves the clock from 10:00:00 to 10:10:00, so the right code is now old enough to be
		// refused as expired.
		server.setNow("20261215101000");
		code.setText(sent);
		bind.findViewById(R.id.bundingconfirm).performClick();
		Backend.waitFor("the refusal", () -> "验证码已过期，请重新获取".equals(ShadowToast.getTextOfLatestToast()));
		// After every refusal the screen stays open and the stored phone stays empty.
		assertFalse(bind.isFinishing());
		assertEquals("", server.store.find("users", "id", "1002").get("terminalid").getAsString());
	}

	@Test
	public void weixinAwardOnlyClaimableRowsSendAndAClaimedOneIsRefused() throws InterruptedException {
		Backend.signIn(server, "1001");
		Intent intent = new Intent(context, WeixinAwardActivity.class).putExtra("hfyenum", "20")
				.putExtra("jifennum", "500").putExtra("picurl", "");
		WeixinAwardActivity award = Robolectric.buildActivity(WeixinAwardActivity.class, intent).setup().get();
		ListView list = (ListView) award.findViewById(R.id.wxListView);
		Backend.waitFor("the awards", () -> list.getChildCount() == 3);
		// Rows 1 and 2 are not claimable, so tapping their buttons must send no request at all.
		rowButton(list, 2).performClick(); // expired
		rowButton(list, 1).performClick(); // claimed
		// The sleep gives any request time to be answered, and idling the main looper would then
		// deliver its toast, so no toast shows that none was sent.
		Thread.sleep(300); // a request would be answered by now
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
		// Award 3 keeps status 0, so nothing changed it on the server.
		assertEquals("0", server.store.find("weixinAwards", "id", "3").get("status").getAsString());

		// claimed on another phone since the list came
		server.store.find("weixinAwards", "id", "1").addProperty("status", "1");
		// Row 0 still looks claimable on screen, but the server refuses the claim and the prize
		// content view stays hidden.
		rowButton(list, 0).performClick();
		Backend.waitFor("the refusal", () -> "该奖品已领取".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(shown(award, R.id.contView));
	}

	@Test
	public void aCancelledPhotoOrCropUploadsNothingAndTheIdCardMayBeCleared() {
		server.store.find("users", "id", "1001").addProperty("cardNo", "110101199003071234");
		Backend.signIn(server, "1001");
		PersonInformationActivity info = Robolectric.buildActivity(PersonInformationActivity.class).setup().get();
		Backend.waitFor("the profile", () -> shown(info, R.id.setBody));
		info.findViewById(R.id.picrelate).performClick();
		// Item 0 of the picture dialog starts the camera for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
		// A cancelled camera must start no crop screen.
		shadowOf(info).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(info).getNextStartedActivityForResult());

		info.findViewById(R.id.picrelate).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		camera = shadowOf(info).getNextStartedActivityForResult();
		shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		// The photo goes on to the crop screen. Its discard button gives RESULT_CANCELED, which is
		// handed back to the profile screen unchanged.
		IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
		CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		cropImage.findViewById(R.id.discard).performClick();
		shadowOf(info).receiveResult(crop.intent, shadowOf(cropImage).getResultCode(), null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cropImage).getResultCode());

		// a holder born in 2000 or later is accepted
		info.findViewById(R.id.cardnorelate).performClick();
		CardNoInputActivity born2000 = follow(info, CardNoInputActivity.class);
		((EditText) born2000.findViewById(R.id.cardnoinput)).setText("110101200002291234");
		// Digits seven to fourteen, 20000229, are a leap day, so the check must accept a birth
		// year from 2000 on and 29 February.
		born2000.findViewById(R.id.ok).performClick();
		Backend.waitFor("the card saved",
				() -> "110101200002291234".equals(server.store.find("users", "id", "1001").get("cardNo").getAsString()));

		// an empty ID-card number passes the check and clears the stored one
		info.findViewById(R.id.cardnorelate).performClick();
		CardNoInputActivity cardNo = follow(info, CardNoInputActivity.class);
		// OK is tapped with the field left empty.
		cardNo.findViewById(R.id.ok).performClick();
		// The input screen returns to the profile screen even though the number is empty.
		assertEquals(PersonInformationActivity.class.getName(),
				shadowOf(cardNo).getNextStartedActivity().getComponent().getClassName());
		Backend.waitFor("the card cleared",
				() -> server.store.find("users", "id", "1001").get("cardNo").getAsString().isEmpty());
		// Neither cancelled path uploaded a picture: no avatar is stored and the user's pic stays
		// empty.
		assertEquals(0, server.store.list("avatars").size());
		assertEquals("", server.store.find("users", "id", "1001").get("pic").getAsString());
	}

	@Test
	public void fullScreenAvatarWithoutAPictureAndAMissingPicture() {
		// A picurl equal to the bare picture domain carries no picture path. The screen shows its
		// default avatar on one page and hides the wait view.
		Intent none = new Intent(context, TouchPicActivity.class).putExtra("picurl",
				com.lordanix.xqw.utils.Constants.PIC_DOMAIN);
		TouchPicActivity empty = Robolectric.buildActivity(TouchPicActivity.class, none).setup().get();
		Backend.waitFor("the default avatar", () -> ((ViewPager) empty.findViewById(R.id.viewPager)).getChildCount() == 1);
		ImageViewTouch image = (ImageViewTouch) ((ViewPager) empty.findViewById(R.id.viewPager)).getChildAt(0);
		assertTrue(image.mBitmapDisplayed.getBitmap() != null);
		assertFalse(shown(empty, R.id.wait));

		Intent missing = new Intent(context, TouchPicActivity.class).putExtra("picurl",
				server.url("/upload/none.png"));
		TouchPicActivity gone = Robolectric.buildActivity(TouchPicActivity.class, missing).setup().get();
		Backend.waitFor("the failure", () -> !shown(gone, R.id.wait));
		assertEquals(context.getString(R.string.info001), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ViewPager) gone.findViewById(R.id.viewPager)).getChildCount());
	}

	/**
	 * Builds and resumes a new personal centre, which starts its own requests for the signed-in
	 * user.
	 */
	private PersonalCenterActivity centre() {
		return Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
	}

	/** The check-in reply has come once the rules it carries go to the sign-in instructions. */
	private static void waitForCheckIn(PersonalCenterActivity centre) {
		// Each poll taps the instructions row and takes the intent it started, so clicks and reads
		// stay paired. desc is null until the check-in reply has supplied the rules.
		Backend.waitFor("the check-in state", () -> {
			centre.findViewById(R.id.activity_instruction).performClick();
			return shadowOf(centre).getNextStartedActivity().getStringExtra("desc") != null;
		});
	}

	/**
	 * Writes a string into the SZXQWConfig preferences under the key named by a string resource;
	 * the screens read the signed-in ids and password there.
	 */
	private void save(int key, String value) {
		PreferenceUtil.saveValue(context, "SZXQWConfig", context.getString(key), value);
	}

	/**
	 * Encrypts with Des3, the form in which the password is stored. Its checked exception becomes
	 * an AssertionError, so an encryption failure fails the test.
	 */
	private static String des3(String text) {
		try {
			return Des3.encode(text);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
