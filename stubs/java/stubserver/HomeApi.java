/*
 * Part of the stand-in back end (see StubServer): the home pages: the app's ad feed, the recommended surveys, the survey and poll lists.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class HomeApi {
	/** How many surveys the home page recommends. */
	static final int RECOMMENDED = 5;

	private HomeApi() {
	}

	static void register(StubServer server) {
		server.seed("subjects.json");
		server.seed("ads.json");

		// The app's own ad feed: splash (type 2), home banners (1), list bar (6), survey end (7).
		server.on("loading", request -> {
			JsonArray loading = new JsonArray();
			for (JsonElement e : server.store.list("ads")) {
				JsonObject ad = e.getAsJsonObject().deepCopy();
				for (String field : new String[] { "img", "url", "shareUrl" }) {
					if (ad.has(field))
						ad.addProperty(field, server.url(ad.get(field).getAsString()));
				}
				loading.add(ad);
			}
			JsonObject reply = server.reply(0, "");
			reply.addProperty("spreadCodeStatus", setting(server, "spreadCodeStatus"));
			reply.add("loading", loading);
			return reply;
		});

		// The page an ad opens (in the app's web view or the browser).
		server.on("promo/*", request -> {
			JsonObject ad = server.store.find("ads", "id", request.path.substring("promo/".length()));
			if (ad == null)
				return null;
			return "<html><head><meta charset=\"utf-8\"><title>" + ad.get("title").getAsString()
					+ "</title></head><body><h1>" + ad.get("title").getAsString() + "</h1><p>"
					+ ad.get("desc").getAsString() + "</p></body></html>";
		});

		// A click on an ad that opened its page.
		server.on("api/saveAdClick", request -> {
			if (server.store.find("ads", "id", request.param("id")) == null)
				return server.reply(-1, "广告不存在");
			JsonObject click = new JsonObject();
			click.addProperty("adId", request.param("id"));
			click.addProperty("userId", request.param("userId"));
			click.addProperty("url", request.param("url"));
			click.addProperty("operType", request.param("operType"));
			click.addProperty("time", server.now());
			server.store.add("adClicks", click);
			return server.reply(0, "");
		});

		// Recommended surveys: the system's open surveys that most users follow.
		server.on("index", request -> {
			List<JsonObject> open = new ArrayList<>();
			for (JsonElement e : server.store.list("subjects")) {
				JsonObject s = e.getAsJsonObject();
				if ("1".equals(text(s, "tradeId")) && "1".equals(text(s, "status")) && text(s, "userId").isEmpty())
					open.add(s);
			}
			open.sort(Comparator.comparingInt((JsonObject s) -> Integer.parseInt(text(s, "attention"))).reversed());
			JsonArray survey = new JsonArray();
			for (JsonObject s : open.subList(0, Math.min(RECOMMENDED, open.size()))) {
				JsonObject detail = s.getAsJsonObject("survey");
				JsonObject row = new JsonObject();
				row.addProperty("img", server.url(text(s, "img")));
				row.addProperty("id", Integer.parseInt(text(s, "id")));
				row.addProperty("title", text(detail, "title"));
				row.addProperty("startTime", text(detail, "startTime"));
				row.addProperty("starLevl", Integer.parseInt(text(s, "starLevel")));
				row.addProperty("pName", text(detail, "p_name"));
				row.addProperty("attention", Integer.parseInt(text(s, "attention")));
				survey.add(row);
			}
			JsonObject reply = server.reply(0, "");
			reply.add("survey", survey);
			return reply;
		});

		// The survey tab (tradeId 1) and the poll tab (tradeId 3), newest first, a page at a time.
		server.on("ios/list", request -> {
			List<JsonObject> rows = subjects(server, request, 0);
			int pageSize = request.param("pageSize").isEmpty() ? 10 : Integer.parseInt(request.param("pageSize"));
			int page = request.param("currentPage").isEmpty() ? 1 : Integer.parseInt(request.param("currentPage"));
			if (pageSize < 1 || page < 1)
				return server.reply(-1, "参数错误");
			JsonArray list = new JsonArray();
			for (int i = (page - 1) * pageSize; i < Math.min(page * pageSize, rows.size()); i++) {
				list.add(row(server, rows.get(i)));
			}
			JsonObject reply = server.reply(0, "");
			reply.addProperty("totalSize", String.valueOf(rows.size()));
			reply.addProperty("totalPage", String.valueOf((rows.size() + pageSize - 1) / pageSize));
			reply.add("surveyList", list);
			return reply;
		});

		// Subjects newer than the newest one the app has seen: the rows (pull-to-refresh) or their count.
		server.on("api/newSubject", request -> {
			String max = request.param("maxSubjectId");
			List<JsonObject> rows = subjects(server, request, max.isEmpty() ? 0 : Long.parseLong(max));
			JsonObject reply = server.reply(0, "");
			if ("count".equals(request.param("method"))) {
				reply.addProperty("count", String.valueOf(rows.size()));
			} else if ("list".equals(request.param("method"))) {
				JsonArray list = new JsonArray();
				for (JsonObject s : rows) {
					list.add(row(server, s));
				}
				reply.add("surveyList", list);
			} else {
				return server.reply(-1, "参数错误");
			}
			return reply;
		});
	}

	/**
	 * The listed subjects of the request's tradeId with an id above minId, newest first; with a userId, those the
	 * user took part in (userStatus 1) or not (userStatus 2). Questionnaires still being written are not listed.
	 */
	private static List<JsonObject> subjects(StubServer server, Request request, long minId) {
		String tradeId = request.param("tradeId");
		String userId = request.param("userId");
		Set<String> taken = new HashSet<>();
		for (JsonElement e : server.store.list("participations")) {
			JsonObject p = e.getAsJsonObject();
			if (text(p, "userId").equals(userId))
				taken.add(text(p, "subjectId"));
		}
		List<JsonObject> rows = new ArrayList<>();
		for (JsonElement e : server.store.list("subjects")) {
			JsonObject s = e.getAsJsonObject();
			String status = text(s, "status");
			boolean listed = "1".equals(tradeId) ? status.matches("[123]") : status.matches("[34]");
			if (!tradeId.equals(text(s, "tradeId")) || !listed || Long.parseLong(text(s, "id")) <= minId)
				continue;
			if (!userId.isEmpty() && taken.contains(text(s, "id")) != "1".equals(request.param("userStatus")))
				continue;
			rows.add(s);
		}
		rows.sort(Comparator.comparingLong((JsonObject s) -> Long.parseLong(text(s, "id"))).reversed());
		return rows;
	}

	/** A list row as the survey and poll tabs read it. */
	private static JsonObject row(StubServer server, JsonObject s) {
		JsonObject detail = s.getAsJsonObject("survey");
		JsonObject row = new JsonObject();
		row.addProperty("id", text(s, "id"));
		row.addProperty("img", server.url(text(s, "img")));
		row.addProperty("title", text(detail, "title"));
		row.addProperty("desc", text(detail, "desc"));
		row.addProperty("attention", text(s, "attention"));
		if ("3".equals(text(s, "tradeId")))
			row.addProperty("voteType", text(s, "voteType"));
		return row;
	}

	private static String setting(StubServer server, String name) {
		JsonArray settings = server.store.list("feedSettings");
		return settings.size() == 0 ? "" : text(settings.get(0).getAsJsonObject(), name);
	}

	private static String text(JsonObject o, String field) {
		return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
	}
}
