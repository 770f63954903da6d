/*
 * Part of the stand-in back end (see StubServer): accounts: login, register, password recovery and change, the companion app's sign-on.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.lordanix.xqw.utils.Des3;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class AccountApi {
	private static final Random RANDOM = new Random();

	private AccountApi() {
	}

	static void register(StubServer server) {
		server.seed("users.json");

		// Form POST: username, password (Des3, as utils/Des3 encodes it), spreadCode, simId, imei, channel, versionId
		server.on("new/login", request -> {
			JsonObject user = server.store.find("users", "username", request.param("username").trim());
			String password;
			try {
				password = decode(request.param("password"));
			} catch (Exception e) {
				password = null;
			}
			if (user == null || !user.get("password").getAsString().equals(password))
				return server.reply(1, "用户名或密码错误");
			String spreadCode = request.param("spreadCode").trim();
			if (!spreadCode.isEmpty() && user.get("spreadCode").getAsString().isEmpty())
				user.addProperty("spreadCode", spreadCode);
			return userReply(server, user);
		});

		// The companion app's sign-on: the user by the id that app handed over
		server.on("ios/getUserInfo", request -> {
			JsonObject user = server.store.find("users", "encodeFrontUserId", request.param("encodeFrontUserId"));
			return user == null ? server.reply(1, "用户不存在") : userReply(server, user);
		});

		// username, password (plain), email; the reply always carries "user" (the app reads it first)
		server.on("api/register", request -> {
			String username = request.param("username").trim();
			String password = request.param("password");
			String email = request.param("email").trim();
			JsonObject refused = null;
			if (username.isEmpty() || password.isEmpty() || email.isEmpty())
				refused = server.reply(1, "注册信息不完整");
			else if (server.store.find("users", "username", username) != null)
				refused = server.reply(2, "用户名已被注册");
			else if (server.store.find("users", "email", email) != null)
				refused = server.reply(3, "该邮箱已被注册");
			if (refused != null)
				return refused;
			JsonObject user = new JsonObject();
			user.addProperty("username", username);
			user.addProperty("password", password);
			user.addProperty("nickName", username);
			user.addProperty("email", email);
			user.addProperty("terminalid", "");
			user.addProperty("pic", "");
			user.addProperty("calls", "0");
			user.addProperty("jf", "0");
			user.addProperty("award", "0");
			user.addProperty("realName", "");
			user.addProperty("cardNo", "");
			user.addProperty("sex", "");
			user.addProperty("birthday", "");
			user.addProperty("spreadCode", "");
			server.store.add("users", user);
			user.addProperty("encodeFrontUserId", "f" + user.get("id").getAsString());
			JsonObject body = new JsonObject();
			body.addProperty("userid", user.get("id").getAsString());
			body.addProperty("username", username);
			body.addProperty("score", "0");
			body.addProperty("jf", "0");
			body.addProperty("award", "0");
			body.addProperty("pic", "");
			body.addProperty("email", email);
			body.addProperty("terminalid", "");
			JsonObject reply = server.reply(0, "");
			reply.add("user", body);
			return reply;
		});

		// type=1&terminal=<phone> or type=2&email=<email>: a new password goes out by SMS or e-mail ("sent" collection)
		server.on("api/forgetPassword", request -> {
			boolean byPhone = "1".equals(request.param("type"));
			String to = request.param(byPhone ? "terminal" : "email").trim();
			JsonObject user = to.isEmpty() ? null : server.store.find("users", byPhone ? "terminalid" : "email", to);
			if (user == null)
				return server.reply(1, byPhone ? "该手机号没有绑定账号" : "该邮箱没有注册账号");
			String password = String.valueOf(100000 + RANDOM.nextInt(900000));
			user.addProperty("password", password);
			JsonObject message = new JsonObject();
			message.addProperty("type", byPhone ? "sms" : "email");
			message.addProperty("to", to);
			message.addProperty("userId", user.get("id").getAsString());
			message.addProperty("text", "您的账号" + user.get("username").getAsString() + "的新密码是" + password
					+ "，请登录后及时修改。");
			message.addProperty("time", server.now());
			server.store.add("sent", message);
			return server.reply(0, "");
		});

		// userId, oldpassword, newpassword (plain)
		server.on("api/updatePassword", request -> {
			JsonObject user = server.store.find("users", "id", request.param("userId"));
			if (user == null)
				return server.reply(1, "用户不存在");
			if (!user.get("password").getAsString().equals(request.param("oldpassword")))
				return server.reply(2, "原密码错误");
			if (!request.param("newpassword").matches("[a-zA-Z0-9]{6,20}"))
				return server.reply(3, "新密码须为6到20位字母或数字");
			user.addProperty("password", request.param("newpassword"));
			return server.reply(0, "");
		});
	}

	/** The answer to a login: the account's fields as LoginActivity and PersonalCenterActivity read them. */
	private static JsonObject userReply(StubServer server, JsonObject user) {
		JsonObject reply = server.reply(0, "");
		for (String field : new String[] { "id", "username", "calls", "jf", "award", "pic", "email", "terminalid" }) {
			reply.addProperty(field, user.get(field).getAsString());
		}
		return reply;
	}

	/** Reverses utils/Des3.encode with its algorithm, key and vector; a '+' sent unencoded in a URL arrives as ' '. */
	static String decode(String encoded) throws Exception {
		Charset charset = Charset.forName(Des3.ENCODING);
		Cipher cipher = Cipher.getInstance(Des3.ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE,
				SecretKeyFactory.getInstance("desede").generateSecret(new DESedeKeySpec(Des3.SECRET_KEY.getBytes(charset))),
				new IvParameterSpec(Des3.IV.getBytes(charset)));
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encoded.replace(' ', '+'))), charset);
	}
}
