/*
 * Part of the stand-in back end (see StubServer): accounts: login, register, password recovery and change, the companion app's sign-on.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class AccountApi {
	/** The 3DES key and vector the app encrypts passwords with (utils.Des3). */
	private static final String DES3_KEY = "xqw-standin-3des-key-24b";
	private static final String DES3_IV = "01234567";

	private AccountApi() {
	}

	static void register(StubServer server) {
		server.seed("users.json");

		// Login (and the personal centre's re-login): the password comes 3DES-encrypted.
		server.on("new/login", request -> {
			JsonObject user = server.store.find("users", "username", request.param("username").trim());
			if (user == null || !user.get("password").getAsString().equals(decrypt(request.param("password"))))
				return server.reply(1, "用户名或密码错误");
			return loginReply(server, user);
		});
		// The companion app's sign-on: the user by the id it hands over.
		server.on("ios/getUserInfo", request -> {
			JsonObject user = server.store.find("users", "encodeFrontUserId", request.param("encodeFrontUserId"));
			if (user == null)
				return server.reply(1, "用户不存在");
			return loginReply(server, user);
		});
	}

	private static JsonObject loginReply(StubServer server, JsonObject user) {
		JsonObject reply = server.reply(0, "");
		reply.addProperty("id", user.get("id").getAsString());
		for (String field : new String[] { "username", "calls", "jf", "award", "pic", "email", "terminalid" }) {
			reply.addProperty(field, user.get(field).getAsString());
		}
		return reply;
	}

	/** The plain password, or null when the text is not one the app encrypted. */
	private static String decrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE,
					SecretKeyFactory.getInstance("desede").generateSecret(
							new DESedeKeySpec(DES3_KEY.getBytes(StandardCharsets.UTF_8))),
					new IvParameterSpec(DES3_IV.getBytes(StandardCharsets.UTF_8)));
			// a '+' that came through a query unencoded arrives as a space
			byte[] data = Base64.getMimeDecoder().decode(text.replace(' ', '+'));
			return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
