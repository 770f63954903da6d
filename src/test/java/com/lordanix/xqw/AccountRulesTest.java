/*
 * Drives the login, registration, password-recovery and password-change screens under Robolectric
 * against the stub server, and checks three things. Bad input is refused with a toast before any
 * request is sent. Refusals from the server show as toasts and leave the stored data unchanged. A
 * link fills the spread code, and an extra URL opens after the login. Each screen is filled
 * through type and logIn, shared with AccountJobsTest, or through the local register, recover and
 * change, which type into every field and then click submit.
 */
package com.lordanix.xqw;

import static com.lordanix.xqw.AccountJobsTest.logIn;
import static com.lordanix.xqw.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.lordanix.xqw.utils.Des3;
import com.lordanix.xqw.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import stubserver.StubServer;

/** The input checks, refusals and branches the account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
	/**
	 * Reset to its seeded data by Backend.start() before each test, so row counts read from its
	 * store can be compared before and after within one test.
	 */
	private StubServer server;
	private Context app;

	@Before
	public void setUp() {
		// Must run before any activity is built, because it also clears app singletons that the
		// activities pick up when they are created.
		server = Backend.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void loginAndRegisterRefuseEmptyFieldsBadPasswordsAndBadEmailBeforeSending() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Empty fields are checked first, in field order: an empty name gives info005 even though
		// the password would pass.
		assertToast(R.string.info005, () -> logIn(login, "", "abc123"));
		assertToast(R.string.info006, () -> logIn(login, "zhangsan", ""));
		// A 5-character password, a 21-character one and one containing an underscore all get the
		// same message, info007.
		assertToast(R.string.info007, () -> logIn(login, "zhangsan", "abc12"));
		assertToast(R.string.info007, () -> logIn(login, "zhangsan", "abc123456789012345678"));
		assertToast(R.string.info007, () -> logIn(login, "zhangsan", "abc_123"));
		// A refused login keeps the screen open and starts no other activity.
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());

		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		// Counted before the attempts so that the last assertion proves none of them added a user.
		int users = server.store.list("users").size();
		// The order of the checks shows here: each empty field in turn, then the password rule,
		// then the email shape, and the match of password and confirmation last.
		assertToast(R.string.info005, () -> register(regist, "", "wang123", "wang123", "w@example.com"));
		assertToast(R.string.info006, () -> register(regist, "wangwu", "", "wang123", "w@example.com"));
		assertToast(R.string.info015, () -> register(regist, "wangwu", "wang123", "", "w@example.com"));
		assertToast(R.string.info016, () -> register(regist, "wangwu", "wang123", "wang123", ""));
		assertToast(R.string.info007, () -> register(regist, "wangwu", "wang1", "wang1", "w@example.com"));
		// "wang12#" fails the password rule and gives info007 rather than the mismatch message, so
		// the rule is applied to the confirmation before the two are compared.
		assertToast(R.string.info007, () -> register(regist, "wangwu", "wang123", "wang12#", "w@example.com"));
		// An address without a dot and one without an "@" both give info012.
		assertToast(R.string.info012, () -> register(regist, "wangwu", "wang123", "wang123", "w@example"));
		assertToast(R.string.info012, () -> register(regist, "wangwu", "wang123", "wang123", "w.example.com"));
		assertToast(R.string.info017, () -> register(regist, "wangwu", "wang123", "wang124", "w@example.com"));
		// The mismatch is also set as the error of the confirmation field, not only shown as a
		// toast.
		assertEquals(app.getString(R.string.info017),
				((EditText) regist.findViewById(R.id.passwordConfirm)).getError().toString());
		assertNull(ShadowDialog.getLatestDialog()); // no request: its progress dialog never showed
		assertEquals(users, server.store.list("users").size());
	}

	@Test
	public void passwordScreensRefuseBadInputBeforeSending() {
		ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
		assertToast(R.string.info010, () -> recover(forget, ""));
		// An 11-digit number starting 154, a 10-digit one and an 11-digit one starting 170 are all
		// refused with the same message, info011.
		assertToast(R.string.info011, () -> recover(forget, "15412345678"));
		assertToast(R.string.info011, () -> recover(forget, "1381234567"));
		assertToast(R.string.info011, () -> recover(forget, "17012345678"));
		assertToast(R.string.info012, () -> recover(forget, "zhangsan@example"));

		// The user is signed in before the screen is built, so it opens with the stored session of
		// user 1001.
		Backend.signIn(server, "1001");
		EditPasswordActivity edit = Robolectric.buildActivity(EditPasswordActivity.class).setup().get();
		// As with registration, the empty checks run in field order, then the password rule (a
		// space is refused like a short password), then the match.
		assertToast(R.string.info036, () -> change(edit, "", "xyz789", "xyz789"));
		assertToast(R.string.info037, () -> change(edit, "abc123", "", "xyz789"));
		assertToast(R.string.info038, () -> change(edit, "abc123", "xyz789", ""));
		assertToast(R.string.info007, () -> change(edit, "abc123", "xyz78", "xyz78"));
		assertToast(R.string.info007, () -> change(edit, "abc123", "xyz 789", "xyz 789"));
		assertToast(R.string.info017, () -> change(edit, "abc123", "xyz789", "xyz780"));
		assertNull(ShadowDialog.getLatestDialog()); // no request: its progress dialog never showed
		// Nothing was sent, and the stored password is still the seeded one.
		assertEquals(0, server.store.list("sent").size());
		assertEquals("abc123", server.store.find("users", "id", "1001").get("password").getAsString());
	}

	@Test
	public void theServerRefusesATakenNameAnUnknownPhoneOrEmailAndAWrongOldPassword() {
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		int users = server.store.list("users").size();
		// "lisi" is a name already in the seeded data, so only the server can refuse it.
		register(regist, "lisi", "lisi999", "lisi999", "other@example.com");
		// The request runs off the main thread, so waitFor keeps idling the main looper until the
		// server's refusal text arrives as a toast.
		Backend.waitFor("the refusal", () -> "用户名已被注册".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(users, server.store.list("users").size());
		// No user id was saved under SZXQWConfig, so the failed registration did not sign anyone
		// in.
		assertEquals("", PreferenceUtil.getValue(app, "SZXQWConfig", app.getString(R.string._userid), ""));

		ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
		recover(forget, "13900000000");
		Backend.waitFor("the refusal", () -> "该手机号没有绑定账号".equals(ShadowToast.getTextOfLatestToast()));
		recover(forget, "nobody@example.com");
		Backend.waitFor("the refusal", () -> "该邮箱没有注册账号".equals(ShadowToast.getTextOfLatestToast()));
		// The next refusal has the same text as the last toast; without the reset, the wait would
		// pass at once, before the new reply arrived.
		ShadowToast.reset();
		recover(forget, "no.body@mail.example.info");
		Backend.waitFor("the refusal", () -> "该邮箱没有注册账号".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, server.store.list("sent").size());

		// Sign-in happens after the recovery checks so that those ran with no user stored.
		Backend.signIn(server, "1001");
		EditPasswordActivity edit = Robolectric.buildActivity(EditPasswordActivity.class).setup().get();
		change(edit, "abc999", "xyz789", "xyz789");
		Backend.waitFor("the refusal", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong old password leaves the screen open and the stored password unchanged.
		assertFalse(edit.isFinishing());
		assertEquals("abc123", server.store.find("users", "id", "1001").get("password").getAsString());
	}

	@Test
	public void aLinkSetsTheSpreadCodeAndAnExclusiveUrlOpensAfterTheLogin() throws Exception {
		Intent intent = new Intent(app, LoginActivity.class).setData(Uri.parse("xqw://spread/42"))
				.putExtra("newExclusiveUrlStr", "xqwapp://xqwNewExclusive/http://localhost/act.jsp");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		assertEquals("42", ((EditText) login.findViewById(R.id.tgm)).getText().toString());
		logIn(login, "lisi", "lisi2024");
		Backend.waitFor("the login", login::isFinishing);
		// The code typed from the link reached the server with the login and was stored on user
		// 1002.
		assertEquals("42", server.store.find("users", "id", "1002").get("spreadCode").getAsString());

		Intent web = shadowOf(login).getNextStartedActivity();
		assertEquals(MyWebView.class.getName(), web.getComponent().getClassName());
		// The opened address is the part after the prefix plus "?uid=" and the UTF-8 URL-encoded
		// Des3 form of the user id "1002".
		assertEquals("http://localhost/act.jsp?uid=" + URLEncoder.encode(Des3.encode("1002"), "utf-8"),
				web.getStringExtra("url"));
		assertEquals("1", web.getStringExtra("operType"));
	}

	/**
	 * Resets the recorded toasts first, so only a toast shown by this action can match the
	 * expected message.
	 */
	private void assertToast(int message, Runnable action) {
		ShadowToast.reset();
		action.run();
		assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Fills all four fields every time, so a value from the previous call never carries over into
	 * the next attempt.
	 */
	private static void register(RegistActivity regist, String name, String password, String confirm, String email) {
		type(regist, R.id.username, name);
		type(regist, R.id.password, password);
		type(regist, R.id.passwordConfirm, confirm);
		type(regist, R.id.email, email);
		regist.findViewById(R.id.regist).performClick();
	}

	private static void recover(ForgetPasswordActivity forget, String input) {
		type(forget, R.id.userinput, input);
		forget.findViewById(R.id.ok).performClick();
	}

	private static void change(EditPasswordActivity edit, String old, String password, String confirm) {
		type(edit, R.id.oripassword, old);
		type(edit, R.id.newpassword, password);
		type(edit, R.id.confirmpassword, confirm);
		edit.findViewById(R.id.confirm).performClick();
	}
}
