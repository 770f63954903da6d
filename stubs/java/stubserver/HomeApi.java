/*
 * Part of the stand-in back end (see StubServer): the home pages: the app's ad feed, the recommended surveys, the survey and poll lists.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class HomeApi {
	private HomeApi() {
	}

	static void register(StubServer server) {
		server.seed("subjects.json");

		// ?pageSize&currentPage&tradeId[&userId&userStatus (1 taken part, 2 not yet)]: the subjects, newest first.
		server.on("ios/list", request -> {
			String userId = request.param("userId");
			String userStatus = request.param("userStatus");
			List<JsonObject> subjects = new ArrayList<>();
			for (JsonElement e : server.store.list("subjects")) {
				JsonObject s = e.getAsJsonObject();
				String status = s.get("status").getAsString();
				if (!s.get("tradeId").getAsString().equals(request.param("tradeId")) || "6".equals(status))
					continue;
				boolean taken = false;
				for (JsonElement p : server.store.list("participations")) {
					taken |= p.getAsJsonObject().get("subjectId").getAsString().equals(s.get("id").getAsString())
							&& p.getAsJsonObject().get("userId").getAsString().equals(userId);
				}
				if (!userId.isEmpty() && ("1".equals(userStatus) && !taken || "2".equals(userStatus) && taken))
					continue;
				subjects.add(s);
			}
			subjects.sort((a, b) -> Integer.compare(b.get("id").getAsInt(), a.get("id").getAsInt()));
			int size = Integer.parseInt(request.param("pageSize").isEmpty() ? "10" : request.param("pageSize"));
			int page = Integer.parseInt(request.param("currentPage").isEmpty() ? "1" : request.param("currentPage"));
			JsonArray rows = new JsonArray();
			for (JsonObject s : subjects.subList(Math.min(subjects.size(), (page - 1) * size),
					Math.min(subjects.size(), page * size))) {
				JsonObject row = new JsonObject();
				row.addProperty("id", s.get("id").getAsString());
				row.addProperty("title", s.getAsJsonObject("survey").get("title").getAsString());
				row.addProperty("desc", s.getAsJsonObject("survey").get("desc").getAsString());
				row.addProperty("img", server.url(s.get("img").getAsString()));
				row.addProperty("attention", s.get("attention").getAsString());
				row.addProperty("voteType", s.has("voteType") ? s.get("voteType").getAsString() : "");
				rows.add(row);
			}
			JsonObject reply = server.reply(0, "");
			reply.addProperty("totalSize", String.valueOf(subjects.size()));
			reply.addProperty("totalPage", String.valueOf((subjects.size() + size - 1) / size));
			reply.add("surveyList", rows);
			return reply;
		});
	}
}
