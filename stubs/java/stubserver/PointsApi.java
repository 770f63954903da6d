/*
 * Part of the stand-in back end (see StubServer): points and prizes: phone credit, prize orders and addresses,
 * records, the shake check-in. Seed: stubs/data/points.json (feeAwards: the phone credit face values with their
 * stock; prizes; addresses; exchanges: the exchange records; checkins). A user's phone credit is users.calls
 * (yuan), the points users.jf.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

final class PointsApi {
	/** The check-in rules shown on the sign-in instructions. */
	static final String CHECKIN_RULES = "每天摇一摇签到一次，可获得积分或话费奖励；本月签到天数越多，奖励越丰厚。";

	private PointsApi() {
	}

	static void register(StubServer server) {
		server.seed("points.json");

		// The user's check-in state: status 0 = checked in today, 1 = not yet; this month's count.
		server.on("api/preregistration", request -> {
			JsonObject user = server.store.find("users", "id", request.param("userId"));
			if (user == null)
				return server.reply(-1, "用户不存在");
			String today = server.now().substring(0, 8);
			int month = monthCheckins(server, user, today);
			boolean checkedToday = checkin(server, user, today) != null;
			JsonObject reply = server.reply(0, "");
			reply.addProperty("status", checkedToday ? 0 : 1);
			reply.addProperty("username", user.get("username").getAsString());
			reply.addProperty("terminalid", user.get("terminalid").getAsString());
			reply.addProperty("huafei", user.get("calls").getAsString());
			reply.addProperty("jifen", user.get("jf").getAsString());
			reply.addProperty("isRegistration", month > 0 ? "1" : "0");
			reply.addProperty("registrationTime", String.valueOf(month));
			reply.addProperty("desc", CHECKIN_RULES);
			return reply;
		});

		// A shake: the day's check-in with its prize (isPrize 1), or -1 when the user has checked in today.
		// The n-th check-in of a month gives 5 points (10 from the 15th on), every 7th one 1 yuan of credit.
		server.on("api/newregistration", request -> {
			JsonObject user = server.store.find("users", "id", request.param("userId"));
			if (user == null)
				return server.reply(-1, "用户不存在");
			String now = server.now();
			String today = now.substring(0, 8);
			JsonObject reply;
			if (checkin(server, user, today) != null) {
				reply = server.reply(1, "今日已签到");
				reply.addProperty("isPrize", "-1");
				reply.addProperty("prizeType", "");
				reply.addProperty("prizeInfo", "");
			} else {
				int n = monthCheckins(server, user, today) + 1;
				JsonObject c = new JsonObject();
				c.addProperty("userId", user.get("id").getAsString());
				c.addProperty("date", today);
				c.addProperty("time", now);
				if (n % 7 == 0) {
					add(user, "calls", "1");
					c.addProperty("prizeType", "2");
					c.addProperty("prizeInfo", "1元话费");
				} else {
					String points = n < 15 ? "5" : "10";
					add(user, "jf", points);
					c.addProperty("prizeType", "1");
					c.addProperty("prizeInfo", points + "积分");
				}
				server.store.list("checkins").add(c);
				reply = server.reply(0, "签到成功");
				reply.addProperty("isPrize", "1");
				reply.addProperty("prizeType", c.get("prizeType").getAsString());
				reply.addProperty("prizeInfo", c.get("prizeInfo").getAsString());
			}
			reply.addProperty("registrationTime", String.valueOf(monthCheckins(server, user, today)));
			reply.addProperty("jifen", user.get("jf").getAsString());
			reply.addProperty("huafei", user.get("calls").getAsString());
			return reply;
		});

		// The phone credit face values with the user's credit (syhf) and points (syjf) left.
		server.on("api/awardList", request -> {
			JsonObject user = server.store.find("users", "id", request.param("userId"));
			if (user == null)
				return server.reply(-1, "用户不存在");
			JsonObject awardList = new JsonObject();
			awardList.add("calls", server.store.list("feeAwards").deepCopy());
			JsonObject reply = server.reply(0, "");
			reply.addProperty("syhf", user.get("calls").getAsString());
			reply.addProperty("syjf", user.get("jf").getAsString());
			reply.add("awardList", awardList);
			return reply;
		});

		// Exchanges one face value (awardid) for phone credit sent to the bound phone, paid from the user's credit.
		server.on("api/exchangeAndroid", request -> {
			JsonObject user = server.store.find("users", "id", request.param("userId"));
			if (user == null)
				return server.reply(-1, "用户不存在");
			JsonObject award = server.store.find("feeAwards", "id", request.param("awardid"));
			if (award == null)
				return server.reply(1, "该面值不存在");
			if (user.get("terminalid").getAsString().isEmpty())
				return server.reply(1, "请先绑定手机号码");
			if (award.get("lastprize").getAsInt() <= 0)
				return server.reply(1, "该面值话费已兑完");
			String value = award.get("value").getAsString();
			if (new BigDecimal(user.get("calls").getAsString()).compareTo(new BigDecimal(value)) < 0)
				return server.reply(1, "话费余额不足，兑换失败");
			add(user, "calls", "-" + value);
			award.addProperty("lastprize", String.valueOf(award.get("lastprize").getAsInt() - 1));
			JsonObject record = new JsonObject();
			record.addProperty("userId", user.get("id").getAsString());
			record.addProperty("type", "1");
			record.addProperty("awardId", award.get("id").getAsString());
			record.addProperty("prizeName", value + "元话费");
			record.addProperty("time", server.now());
			server.store.add("exchanges", record);
			return server.reply(0, "兑换成功");
		});

		// The prizes for points, with the user's credit and points.
		server.on("api/listJf", request -> {
			JsonObject user = server.store.find("users", "id", request.param("userId"));
			if (user == null)
				return server.reply(-1, "用户不存在");
			JsonArray loading = new JsonArray();
			for (JsonElement e : server.store.list("prizes")) {
				JsonObject prize = e.getAsJsonObject();
				JsonObject row = new JsonObject();
				row.addProperty("id", prize.get("id").getAsString());
				row.addProperty("num", prize.get("num").getAsString());
				row.addProperty("name", prize.get("name").getAsString());
				row.addProperty("img", server.url(prize.get("img").getAsString()));
				loading.add(row);
			}
			JsonObject reply = server.reply(0, "");
			reply.addProperty("huafei", user.get("calls").getAsString());
			reply.addProperty("jifen", user.get("jf").getAsString());
			reply.add("loading", loading);
			return reply;
		});

		// One prize.
		server.on("api/jfDetail", request -> {
			JsonObject prize = server.store.find("prizes", "id", request.param("prizeId"));
			if (prize == null)
				return server.reply(1, "奖品不存在");
			JsonObject reply = server.reply(0, "");
			for (String field : new String[] { "name", "price", "num", "details" }) {
				reply.addProperty(field, prize.get(field).getAsString());
			}
			reply.addProperty("img", server.url(prize.get("img").getAsString()));
			return reply;
		});

		// The user's saved delivery addresses.
		server.on("api/jfAddr", request -> {
			JsonArray address = new JsonArray();
			for (JsonElement e : server.store.list("addresses")) {
				JsonObject a = e.getAsJsonObject();
				if (!a.get("userId").getAsString().equals(request.param("userId")))
					continue;
				JsonObject row = new JsonObject();
				row.addProperty("realName", a.get("realName").getAsString());
				row.addProperty("telphone", a.get("telphone").getAsString());
				row.addProperty("address", a.get("address").getAsString());
				row.addProperty("addrId", a.get("id").getAsString());
				address.add(row);
			}
			JsonObject reply = server.reply(0, "");
			reply.add("address", address);
			return reply;
		});

		// An order: dhcount of the prize for points, sent to a saved address (addrId) or a new one (kept for later).
		server.on("api/jfDh", request -> {
			JsonObject user = server.store.find("users", "id", request.param("userId"));
			if (user == null)
				return server.reply(-1, "用户不存在");
			JsonObject prize = server.store.find("prizes", "id", request.param("prizeId"));
			if (prize == null)
				return server.reply(1, "奖品不存在");
			int count = Integer.parseInt(request.param("dhcount"));
			if (prize.get("num").getAsInt() < count)
				return server.reply(1, "奖品已兑完，兑换失败");
			int price = prize.get("price").getAsInt() * count;
			if (user.get("jf").getAsInt() < price)
				return server.reply(1, "您的积分不足，兑换失败");
			JsonObject address;
			if (!request.param("addrId").isEmpty()) {
				address = server.store.find("addresses", "id", request.param("addrId"));
				if (address == null || !address.get("userId").equals(user.get("id")))
					return server.reply(1, "寄送地址不存在");
			} else {
				String realName = request.param("realName");
				String telphone = request.param("telphone");
				String place = request.param("address");
				if (realName.isEmpty() || telphone.isEmpty() || place.isEmpty())
					return server.reply(1, "请填写完整的寄送地址");
				if (realName.length() > 10 || telphone.length() > 15 || place.length() > 50)
					return server.reply(1, "寄送地址过长");
				address = new JsonObject();
				address.addProperty("userId", user.get("id").getAsString());
				address.addProperty("realName", realName);
				address.addProperty("telphone", telphone);
				address.addProperty("address", place);
				server.store.add("addresses", address);
			}
			add(user, "jf", String.valueOf(-price));
			prize.addProperty("num", String.valueOf(prize.get("num").getAsInt() - count));
			JsonObject record = new JsonObject();
			record.addProperty("userId", user.get("id").getAsString());
			record.addProperty("type", "2");
			record.addProperty("prizeId", prize.get("id").getAsString());
			record.addProperty("prizeName", prize.get("name").getAsString());
			record.addProperty("count", String.valueOf(count));
			record.addProperty("price", String.valueOf(price));
			record.addProperty("addrId", address.get("id").getAsString());
			record.addProperty("time", server.now());
			server.store.add("exchanges", record);
			return server.reply(0, "兑换成功，扣除" + price + "积分，" + prize.get("name").getAsString() + "将寄往"
					+ address.get("address").getAsString());
		});

		// The user's exchange records (phone credit and prizes), newest first, a page at a time.
		server.on("api/userDHList", request -> {
			List<JsonObject> rows = new ArrayList<>();
			for (JsonElement e : server.store.list("exchanges")) {
				JsonObject x = e.getAsJsonObject();
				if (!x.get("userId").getAsString().equals(request.param("userId")))
					continue;
				JsonObject row = new JsonObject();
				row.addProperty("prizeName", x.get("prizeName").getAsString());
				row.addProperty("time", x.get("time").getAsString());
				rows.add(row);
			}
			return page(server, request, rows, "DHList");
		});

		// The user's awards, newest first, a page at a time: the points of each survey taken and the check-in prizes.
		server.on("api/newUserAwardList", request -> {
			String userId = request.param("userId");
			List<JsonObject> rows = new ArrayList<>();
			for (JsonElement e : server.store.list("participations")) {
				JsonObject p = e.getAsJsonObject();
				JsonObject subject = server.store.find("subjects", "id", p.get("subjectId").getAsString());
				if (!p.get("userId").getAsString().equals(userId) || subject == null
						|| !"1".equals(subject.get("tradeId").getAsString()) || subject.get("jf").getAsInt() <= 0)
					continue;
				rows.add(award(subject.get("jf").getAsString() + "积分", p.get("time").getAsString(),
						subject.getAsJsonObject("survey").get("title").getAsString()));
			}
			for (JsonElement e : server.store.list("checkins")) {
				JsonObject c = e.getAsJsonObject();
				if (c.get("userId").getAsString().equals(userId) && c.has("prizeInfo"))
					rows.add(award(c.get("prizeInfo").getAsString(), c.get("time").getAsString(), "摇一摇签到"));
			}
			return page(server, request, rows, "awardList");
		});
	}

	private static JsonObject award(String awardName, String time, String subjectTitle) {
		JsonObject row = new JsonObject();
		row.addProperty("awardName", awardName);
		row.addProperty("time", time);
		row.addProperty("subjectTitle", subjectTitle);
		return row;
	}

	/** Rows sorted newest first, the page currentPage of pageSize, times shown as yyyy-MM-dd HH:mm; totalSize. */
	private static JsonObject page(StubServer server, Request request, List<JsonObject> rows, String field) {
		rows.sort((a, b) -> b.get("time").getAsString().compareTo(a.get("time").getAsString()));
		int size = Integer.parseInt(request.param("pageSize"));
		int from = (Integer.parseInt(request.param("currentPage")) - 1) * size;
		JsonArray list = new JsonArray();
		for (int i = from; i < Math.min(from + size, rows.size()); i++) {
			JsonObject row = rows.get(i);
			String t = row.get("time").getAsString();
			row.addProperty("time", t.substring(0, 4) + "-" + t.substring(4, 6) + "-" + t.substring(6, 8) + " "
					+ t.substring(8, 10) + ":" + t.substring(10, 12));
			list.add(row);
		}
		JsonObject reply = server.reply(0, "");
		reply.addProperty("totalSize", String.valueOf(rows.size()));
		reply.add(field, list);
		return reply;
	}

	/** The user's check-in of the day (yyyyMMdd), or null. */
	private static JsonObject checkin(StubServer server, JsonObject user, String day) {
		for (JsonElement e : server.store.list("checkins")) {
			JsonObject c = e.getAsJsonObject();
			if (c.get("userId").equals(user.get("id")) && c.get("date").getAsString().equals(day))
				return c;
		}
		return null;
	}

	/** The user's check-ins in the month of the day (yyyyMMdd). */
	private static int monthCheckins(StubServer server, JsonObject user, String day) {
		int n = 0;
		for (JsonElement e : server.store.list("checkins")) {
			JsonObject c = e.getAsJsonObject();
			if (c.get("userId").equals(user.get("id")) && c.get("date").getAsString().startsWith(day.substring(0, 6)))
				n++;
		}
		return n;
	}

	/** Adds an amount (may be negative) to the user's balance field, kept as a plain number string. */
	private static void add(JsonObject user, String field, String amount) {
		BigDecimal sum = new BigDecimal(user.get(field).getAsString()).add(new BigDecimal(amount));
		user.addProperty(field, sum.stripTrailingZeros().toPlainString());
	}
}
