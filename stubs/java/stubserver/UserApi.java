/*
 * Part of the stand-in back end (see StubServer): the user's own pages: profile, avatar, phone binding, WeChat award.
 * (The check-in state, api/preregistration, is PointsApi's.)
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UserApi {
	/** A text-message code is good for this many minutes. */
	static final int CODE_MINUTES = 10;

	private static final DateTimeFormatter NOW = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private static final Random random = new Random();
	/** Numbers the uploaded pictures; it keeps counting over resets, so an address is never used twice. */
	private static int uploads;

	private UserApi() {
	}

	static void register(StubServer server) {
		server.seed("user_awards.json");

		// The profile: method=get gives it, method=save stores each field the request carries and gives it back.
		// The users' sex is "1" man, "2" woman; the app's gender is "1" 男, "0" 女.
		server.on("ios/userDetail", request -> {
			JsonObject user = server.store.find("users", "id", request.param("userId"));
			if (user == null)
				return server.reply(-1, "用户不存在");
			if ("save".equals(request.param("method"))) {
				String refusal = save(server, user, request);
				if (refusal != null)
					return server.reply(1, refusal);
			} else if (!"get".equals(request.param("method"))) {
				return server.reply(1, "参数错误");
			}
			return detail(server, user);
		});

		// The avatar: the body is the picture as Base64 text; each upload gets a new address.
		server.on("android/userImage", request -> {
			JsonObject user = server.store.find("users", "id", request.param("userId"));
			if (user == null)
				return server.reply(-1, "用户不存在");
			String text = new String(request.body, StandardCharsets.US_ASCII).trim();
			if (text.isEmpty())
				return server.reply(1, "请选择头像图片");
			byte[] picture;
			try {
				picture = Base64.getMimeDecoder().decode(text);
			} catch (IllegalArgumentException e) {
				return server.reply(1, "图片格式不正确");
			}
			if (!isPicture(picture))
				return server.reply(1, "图片格式不正确");
			JsonObject record = new JsonObject();
			record.addProperty("userId", user.get("id").getAsString());
			record.addProperty("time", server.now());
			server.store.add("avatars", record);
			String path = server.upload("head" + user.get("id").getAsString() + "_" + (++uploads) + ".png",
					picture);
			record.addProperty("path", path);
			user.addProperty("pic", path);
			return detail(server, user);
		});

		// Phone binding: method=getCode "sends" a code to the number (kept in smsCodes), method=save binds the
		// number when the code matches.
		server.on("api/bundingTelephone", request -> {
			JsonObject user = server.store.find("users", "id", request.param("userId"));
			if (user == null)
				return server.reply(-1, "用户不存在");
			String terminal = request.param("terminal");
			if (!terminal.matches("1[3-9]\\d{9}"))
				return server.reply(1, "手机号码格式不正确");
			JsonObject owner = server.store.find("users", "terminalid", terminal);
			if (owner != null && owner != user)
				return server.reply(1, "该手机号码已被其他账号绑定");
			JsonObject sent = server.store.find("smsCodes", "userId", user.get("id").getAsString());
			if ("getCode".equals(request.param("method"))) {
				if (owner == user)
					return server.reply(1, "您已绑定该手机号码");
				if (sent == null) {
					sent = new JsonObject();
					sent.addProperty("userId", user.get("id").getAsString());
					server.store.list("smsCodes").add(sent);
				}
				sent.addProperty("terminal", terminal);
				sent.addProperty("code", String.format("%06d", random.nextInt(1000000)));
				sent.addProperty("time", server.now());
				return server.reply(0, "");
			}
			if (!"save".equals(request.param("method")))
				return server.reply(1, "参数错误");
			if (sent == null || !sent.get("terminal").getAsString().equals(terminal))
				return server.reply(1, "请先获取验证码");
			if (minutesSince(server, sent.get("time").getAsString()) >= CODE_MINUTES)
				return server.reply(1, "验证码已过期，请重新获取");
			if (!sent.get("code").getAsString().equals(request.param("yzm")))
				return server.reply(1, "验证码错误");
			server.store.list("smsCodes").remove(sent);
			user.addProperty("terminalid", terminal);
			return server.reply(0, "");
		});

		// WeChat awards: method=get lists the user's, method=receive claims one and gives its award code.
		server.on("api/weixinAward", request -> {
			JsonObject user = server.store.find("users", "id", request.param("userId"));
			if (user == null)
				return server.reply(-1, "用户不存在");
			String today = server.now().substring(0, 8);
			if ("get".equals(request.param("method"))) {
				JsonArray list = new JsonArray();
				for (JsonElement e : server.store.list("weixinAwards")) {
					JsonObject award = e.getAsJsonObject();
					if (!award.get("userId").getAsString().equals(user.get("id").getAsString()))
						continue;
					JsonObject row = new JsonObject();
					row.addProperty("id", award.get("id").getAsString());
					row.addProperty("prize", award.get("prize").getAsString());
					row.addProperty("time", award.get("time").getAsString());
					row.addProperty("status", status(award, today));
					list.add(row);
				}
				JsonObject reply = server.reply(0, "");
				reply.add("list", list);
				return reply;
			}
			if (!"receive".equals(request.param("method")))
				return server.reply(1, "参数错误");
			JsonObject award = server.store.find("weixinAwards", "id", request.param("awardId"));
			if (award == null || !award.get("userId").getAsString().equals(user.get("id").getAsString()))
				return server.reply(1, "奖品不存在");
			String status = status(award, today);
			if ("1".equals(status))
				return server.reply(1, "该奖品已领取");
			if ("2".equals(status))
				return server.reply(1, "该奖品已过期");
			if (user.get("terminalid").getAsString().isEmpty())
				return server.reply(1, "请先绑定手机号码");
			String code = "WX" + String.format("%08d", random.nextInt(100000000));
			award.addProperty("status", "1");
			award.addProperty("awardCode", code);
			award.addProperty("receiveTime", server.now());
			JsonObject reply = server.reply(0, "");
			reply.addProperty("awardCode", code);
			return reply;
		});
	}

	/** The profile as the app reads it. */
	private static JsonObject detail(StubServer server, JsonObject user) {
		JsonObject reply = server.reply(0, "");
		reply.addProperty("getImg", user.get("pic").getAsString());
		reply.addProperty("realName", user.get("realName").getAsString());
		reply.addProperty("idCard", user.get("cardNo").getAsString());
		String sex = user.get("sex").getAsString();
		reply.addProperty("gender", "1".equals(sex) ? "1" : "2".equals(sex) ? "0" : "");
		reply.addProperty("birthday", user.get("birthday").getAsString());
		return reply;
	}

	/** Checks every field the request carries, then stores them all; the refusal, or null when saved. */
	private static String save(StubServer server, JsonObject user, Request request) {
		JsonObject changes = new JsonObject();
		if (request.params.containsKey("gender")) {
			String gender = request.param("gender");
			if (!gender.equals("0") && !gender.equals("1"))
				return "性别不正确";
			changes.addProperty("sex", gender.equals("1") ? "1" : "2");
		}
		if (request.params.containsKey("birthday")) {
			Matcher m = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})").matcher(request.param("birthday"));
			LocalDate date;
			try {
				if (!m.matches())
					return "生日格式不正确";
				date = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
						Integer.parseInt(m.group(3)));
			} catch (DateTimeException e) {
				return "生日格式不正确";
			}
			if (date.isAfter(LocalDateTime.parse(server.now(), NOW).toLocalDate()))
				return "生日不能晚于今天";
			changes.addProperty("birthday", date.toString());
		}
		if (request.params.containsKey("realName")) {
			String name = request.param("realName").trim();
			if (name.length() > 20)
				return "姓名不能超过20个字";
			changes.addProperty("realName", name);
		}
		if (request.params.containsKey("idCard")) {
			String card = request.param("idCard").trim();
			if (!card.isEmpty() && !card.matches("\\d{15}|\\d{17}[\\dXx]"))
				return "身份证号码格式不正确";
			changes.addProperty("cardNo", card.toUpperCase());
		}
		if (changes.size() == 0)
			return "没有要保存的资料";
		for (String field : changes.keySet()) {
			user.add(field, changes.get(field));
		}
		return null;
	}

	/** "0" claimable, "1" claimed, "2" expired (not claimed by its last day, yyyyMMdd). */
	private static String status(JsonObject award, String today) {
		if ("1".equals(award.get("status").getAsString()))
			return "1";
		return award.get("expire").getAsString().compareTo(today) < 0 ? "2" : "0";
	}

	private static boolean isPicture(byte[] b) {
		boolean png = b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
		boolean jpeg = b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8;
		return png || jpeg;
	}

	private static long minutesSince(StubServer server, String time) {
		return java.time.Duration.between(LocalDateTime.parse(time, NOW),
				LocalDateTime.parse(server.now(), NOW)).toMinutes();
	}
}
