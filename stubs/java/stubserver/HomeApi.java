/*
 * Part of the stand-in back end (see StubServer): the home pages: the app's ad feed, the recommended surveys, the survey and poll lists.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class HomeApi {
	private HomeApi() {
	}

	static void register(StubServer server) {
		server.seed("subjects.json");

		// (minimal, for the new-survey count of PushLatestSurveyService; the home area writes the whole endpoint)
		// ?maxSubjectId&userId&tradeId&userStatus&method=count -> {nowTime, code, count}: open subjects of the trade
		// with an id above maxSubjectId; userStatus 1/2: those the user took part in / did not
		server.on("api/newSubject", request -> {
			if (!"count".equals(request.param("method")))
				return server.reply(-1, "不支持的请求");
			long maxId;
			try {
				maxId = Long.parseLong(request.param("maxSubjectId").trim());
			} catch (NumberFormatException e) {
				maxId = 0;
			}
			String open = "3".equals(request.param("tradeId")) ? "3" : "1";
			int count = 0;
			for (JsonElement e : server.store.list("subjects")) {
				JsonObject s = e.getAsJsonObject();
				if (!s.get("tradeId").getAsString().equals(request.param("tradeId"))
						|| !s.get("status").getAsString().equals(open) || Long.parseLong(s.get("id").getAsString()) <= maxId)
					continue;
				boolean took = false;
				for (JsonElement p : server.store.list("participations")) {
					took |= p.getAsJsonObject().get("subjectId").getAsString().equals(s.get("id").getAsString())
							&& p.getAsJsonObject().get("userId").getAsString().equals(request.param("userId"));
				}
				if (!("1".equals(request.param("userStatus")) && !took) && !("2".equals(request.param("userStatus")) && took))
					count++;
			}
			JsonObject reply = server.reply(0, "");
			reply.addProperty("count", count);
			return reply;
		});
	}
}
