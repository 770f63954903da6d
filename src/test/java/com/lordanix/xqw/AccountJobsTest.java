/*
 * Drives the account screens under Robolectric (personal centre, login, registration, password
 * recovery, password change, the spread-code screen and sign-on from the companion app) and checks
 * the screens, the StubServer's store and the SZXQWConfig preferences afterwards. setUp calls
 * Backend.start before each test and keeps the returned server, whose store the asserts read.
 * Results that depend on a server reply are awaited with Backend.waitFor and a condition instead
 * of being read straight after a click. Screens are chained with next, which takes the last Intent
 * a screen started and builds that activity from it so the extras carry over.
 */
package com.lordanix.xqw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.aidltest.AIDLTestService;
import com.google.gson.JsonObject;
import com.lordanix.xqw.utils.Des3;
import com.lordanix.xqw.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

/** The account jobs through the real screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	private StubServer server;
	private Context app;

	@Before
	public void setUp() {
		server = Backend.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// The ids are static, so they outlive the test instance; the companion sign-on test sets
		// them, and clearing them here keeps that user out of the next test.
		AIDLTestService.userId = "";
		AIDLTestService.encodeFrontUserId = "";
	}

	/**
	 * A refused and then an accepted login, followed by a second centre that shows the stored
	 * user's data.
	 */
	@Test
	public void logInFromThePersonalCentreRefusedThenAcceptedAndThePersonalCentreShowsTheUser() throws Exception {
		// "我的" on the main screen opens the personal centre, which sends a user who is not signed in to the login
		PersonalCenterActivity centre = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
		// With no user stored, the centre finishes itself as soon as it is set up.
		assertTrue(centre.isFinishing());
		LoginActivity login = next(centre, LoginActivity.class);
		// it still sends its sign-in with no user, which the server refuses
		Backend.waitFor("the centre's refusal", () -> app.getString(R.string.info001).equals(ShadowToast.getTextOfLatestToast()));

		// A wrong password brings toast info009 and leaves the login screen open for another try.
		logIn(login, "zhangsan", "abc999");
		Backend.waitFor("the refusal", () -> app.getString(R.string.info009).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());

		logIn(login, "zhangsan", "abc123");
		Backend.waitFor("the login", login::isFinishing);
		// After the accepted login the preferences hold user 1001, the password as Des3.encode of
		// the typed text (not the plain text), 500 points and the phone number as terminal id.
		assertEquals("1001", pref(R.string._userid));
		assertEquals(Des3.encode("abc123"), pref(R.string._password));
		assertEquals("500", pref(R.string._userpoint));
		assertEquals("13812345678", pref(R.string._userterminalid));

		// the personal centre signs in again with the stored password
		PersonalCenterActivity again = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
		// The name is filled only after the centre's own sign-in reply arrives, so the value is
		// polled for.
		Backend.waitFor("the user", () -> "zhangsan".equals(text(again, R.id.name)));
		assertEquals("20", text(again, R.id.hfyenum));
		assertEquals("500", text(again, R.id.jifennum));
	}

	@Test
	public void registerStoresTheUserAndOffersToCompleteTheProfile() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.regist).performClick();
		RegistActivity regist = next(login, RegistActivity.class);
		type(regist, R.id.username, "wangwu");
		type(regist, R.id.password, "wang123");
		type(regist, R.id.passwordConfirm, "wang123");
		type(regist, R.id.email, "wangwu@example.com");
		regist.findViewById(R.id.regist).performClick();
		// Registration counts as finished once a user id has been stored.
		Backend.waitFor("the registration", () -> !pref(R.string._userid).isEmpty());

		JsonObject user = server.store.find("users", "username", "wangwu");
		// The server's record keeps the password as it was typed, while the stored user id must
		// match the record's generated id.
		assertEquals("wang123", user.get("password").getAsString());
		assertEquals(user.get("id").getAsString(), pref(R.string._userid));
		assertEquals("wangwu", pref(R.string._nickName));
		// After registering, a dialog offers to complete the profile; pressing OK must open
		// PersonInformationActivity with from=1 and close the registration screen.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.info020), ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		assertEquals(app.getString(R.string.info019), ((Button) dialog.findViewById(R.id.cancel)).getText().toString());
		dialog.findViewById(R.id.ok).performClick();
		Intent profile = shadowOf(regist).getNextStartedActivity();
		assertEquals(PersonInformationActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(1, profile.getIntExtra("from", 0));
		assertTrue(regist.isFinishing());

		// the stored password signs the new user in
		PersonalCenterActivity centre = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
		Backend.waitFor("the user", () -> "wangwu".equals(text(centre, R.id.name)));
	}

	@Test
	public void recoverAForgottenPasswordByPhoneAndByEmail() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forgetPassword).performClick();
		ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);

		type(forget, R.id.userinput, "13812345678");
		forget.findViewById(R.id.ok).performClick();
		// Each recovery request adds one entry to the store's "sent" list, so its size shows the
		// reply has been handled.
		Backend.waitFor("the reply", () -> server.store.list("sent").size() == 1);
		Backend.waitFor("the toast", () -> app.getString(R.string.info014).equals(ShadowToast.getTextOfLatestToast()));
		JsonObject sms = server.store.list("sent").get(0).getAsJsonObject();
		assertEquals("sms", sms.get("type").getAsString());
		assertEquals("1001", sms.get("userId").getAsString());
		String sent = server.store.find("users", "id", "1001").get("password").getAsString();
		// The SMS text must contain the password currently held for user 1001; that same value is
		// used to log in at the end.
		assertTrue(sms.get("text").getAsString().contains(sent));

		// The same input field also accepts an email address, which is matched to user 1002 and
		// sent by email instead of SMS.
		type(forget, R.id.userinput, "lisi@example.com");
		forget.findViewById(R.id.ok).performClick();
		Backend.waitFor("the reply", () -> server.store.list("sent").size() == 2);
		JsonObject mail = server.store.list("sent").get(1).getAsJsonObject();
		assertEquals("email", mail.get("type").getAsString());
		assertEquals("1002", mail.get("userId").getAsString());
		assertFalse(forget.isFinishing());

		// the password sent works at the next login
		logIn(login, "zhangsan", sent);
		Backend.waitFor("the login", login::isFinishing);
	}

	@Test
	public void changeThePasswordThenTheNewOneWorksAtTheNextLogin() throws Exception {
		Backend.signIn(server, "1001");
		PersonInformationActivity info = Robolectric.buildActivity(PersonInformationActivity.class).setup().get();
		click(info, app.getString(R.string.user_change_password));
		EditPasswordActivity edit = next(info, EditPasswordActivity.class);
		type(edit, R.id.oripassword, "abc123");
		type(edit, R.id.newpassword, "xyz789");
		type(edit, R.id.confirmpassword, "xyz789");
		// the addresses the app asks for, as a proxy or the server's log would see them
		List<URI> addresses = new CopyOnWriteArrayList<>();
		ProxySelector system = ProxySelector.getDefault();
		// Any URL connection that consults the default selector records its URI here, and NO_PROXY
		// lets it connect directly.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				addresses.add(uri);
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			edit.findViewById(R.id.confirm).performClick();
			Backend.waitFor("the change", edit::isFinishing);
		} finally {
			// Restored in finally so that later tests get the system selector back even if the
			// wait fails.
			ProxySelector.setDefault(system);
		}
		assertTrue(addresses.toString().contains("api/updatePassword"));
		// The message is the full address list; neither the old nor the new password may appear in
		// any requested URI.
		assertFalse(addresses.toString(), addresses.toString().contains("abc123") || addresses.toString().contains("xyz789"));
		assertEquals(app.getString(R.string.info039), ShadowToast.getTextOfLatestToast());
		assertEquals("xyz789", server.store.find("users", "id", "1001").get("password").getAsString());
		assertEquals(Des3.encode("xyz789"), pref(R.string._password));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// After the change the old password must be refused and the new one accepted.
		logIn(login, "zhangsan", "abc123");
		Backend.waitFor("the refusal", () -> app.getString(R.string.info009).equals(ShadowToast.getTextOfLatestToast()));
		logIn(login, "zhangsan", "xyz789");
		Backend.waitFor("the login", login::isFinishing);
	}

	@Test
	public void theSpreadCodeScreenOpensFromTheLoginScreenWhenTheFeedTurnedSpreadCodesOn() {
		LoginActivity off = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(View.GONE, off.findViewById(R.id.tgmlayout).getVisibility());
		assertEquals(View.GONE, off.findViewById(R.id.tgmtext).getVisibility());

		// what AdManager stores from the feed's spreadCodeStatus
		PreferenceUtil.saveValue(app, "SZXQWConfig", app.getString(R.string._tgmsty), "1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.tgmlayout).getVisibility());
		login.findViewById(R.id.tgmtext).performClick();
		SpreadCodeActivity spread = next(login, SpreadCodeActivity.class);
		// Searches the decor view tree for a TextView whose text is the description.
		assertTrue(text(spread.getWindow().getDecorView(), app.getString(R.string.account_spreadcode_desc)) != null);
		click(spread, app.getString(R.string.account_back));
		assertTrue(spread.isFinishing());
	}

	@Test
	public void signOnFromTheCompanionAppStoresItsUserAndThePersonalCentreShowsIt() {
		// the app signed in before (zhangsan); the companion app, installed now, has lisi signed in
		Backend.signIn(server, "1001");
		// Static fields that AIDLTestService hands back once it is bound.
		AIDLTestService.userId = "1002";
		AIDLTestService.encodeFrontUserId = "f1002";
		ComponentName companion = new ComponentName("com.example.aidltest", AIDLTestService.class.getName());
		// Registering the component with an intent filter lets the app's bind resolve, and the
		// binder from onBind is then returned for any bindService to that component.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(companion);
		shadowOf(app.getPackageManager()).addIntentFilterForService(companion, new IntentFilter(AIDLTestService.ACTION));
		Intent bind = new Intent(AIDLTestService.ACTION).setComponent(companion);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(companion,
				Robolectric.buildService(AIDLTestService.class, bind).create().get().onBind(bind));

		// Calling onCreate again reruns the app's start-up, which does the binding.
		RuntimeEnvironment.getApplication().onCreate(); // the app starts
		// encodeFrontUserId comes only from the companion, so its value marks the sign-on as done;
		// the stored user id has then changed from 1001 to 1002.
		Backend.waitFor("the sign-on", () -> "f1002".equals(pref(R.string._encodeFrontUserId)));
		assertEquals("1002", pref(R.string._userid));

		PersonalCenterActivity centre = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
		Backend.waitFor("the user", () -> "lisi".equals(text(centre, R.id.name)));
		assertEquals("30", text(centre, R.id.jifennum));
	}

	// --- helpers

	private String pref(int key) {
		// Reads the SZXQWConfig preference named by the string resource, and "" when it is
		// missing, so isEmpty checks can be used on the result.
		return PreferenceUtil.getValue(app, "SZXQWConfig", app.getString(key), "");
	}

	static void logIn(LoginActivity login, String name, String password) {
		type(login, R.id.username, name);
		type(login, R.id.password, password);
		login.findViewById(R.id.login).performClick();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The screen the activity started last, created and shown. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		// getNextStartedActivity also removes the intent from the queue, so each started screen
		// can be taken only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Building from the started intent passes its extras on to the new screen.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Clicks the view that shows the text. */
	static void click(Activity activity, String label) {
		text(activity.getWindow().getDecorView(), label).performClick();
	}

	/**
	 * Searches the tree depth first, checking children in order, and returns the first TextView
	 * whose whole text equals the label, or null when there is none.
	 */
	private static View text(View view, String label) {
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = text(group.getChildAt(i), label);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
