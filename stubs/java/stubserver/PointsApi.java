/*
 * Part of the stand-in back end (see StubServer): points and prizes: phone credit, prize orders and addresses,
 * records, the shake check-in.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class PointsApi {
	/** The check-in rules shown on the sign-in instructions. */
	static final String CHECKIN_RULES = "每天摇一摇签到一次，可获得积分或话费奖励；本月签到天数越多，奖励越丰厚。";

	private PointsApi() {
	}

	static void register(StubServer server) {
		// The user's check-in state: status 0 = checked in today, 1 = not yet; this month's count.
		server.on("api/preregistration", request -> {
			JsonObject user = server.store.find("users", "id", request.param("userId"));
			if (user == null)
				return server.reply(-1, "用户不存在");
			String today = server.now().substring(0, 8);
			int month = 0;
			boolean checkedToday = false;
			for (JsonElement e : server.store.list("checkins")) {
				JsonObject c = e.getAsJsonObject();
				if (!c.get("userId").getAsString().equals(user.get("id").getAsString()))
					continue;
				String date = c.get("date").getAsString();
				if (date.startsWith(today.substring(0, 6)))
					month++;
				if (date.equals(today))
					checkedToday = true;
			}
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
	}
}
