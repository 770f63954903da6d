/*
 * Part of the stand-in back end (see StubServer): taking surveys: details, answers, comments, favourites, hot activities, share records.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class SurveyApi {
	private SurveyApi() {
	}

	static void register(StubServer server) {
		server.seed("survey.json");

		// A survey's start page and questions (the survey detail shape); pictures as absolute addresses.
		server.on("ios/listDetail", request -> {
			JsonObject subject = server.store.find("subjects", "id", request.param("surveyId"));
			if (subject == null || !"1".equals(text(subject, "tradeId")) || "6".equals(text(subject, "status")))
				return server.reply(-1, "该调查不存在");
			JsonObject survey = subject.getAsJsonObject("survey").deepCopy();
			survey.addProperty("img", server.url(text(survey, "img")));
			survey.addProperty("status", text(subject, "status"));
			survey.addProperty("participate",
					participation(server, subject, request.param("userId")) != null ? "1" : "0");
			JsonArray questions = subject.getAsJsonArray("question").deepCopy();
			for (JsonElement q : questions) {
				for (JsonElement item : q.getAsJsonObject().getAsJsonArray("items")) {
					JsonObject i = item.getAsJsonObject();
					i.addProperty("img", server.url(text(i, "img")));
				}
			}
			JsonObject reply = new JsonObject();
			reply.add("survey", survey);
			reply.add("question", questions);
			reply.addProperty("nowTime", server.now());
			return reply;
		});

		// Whether the start and end pages show the SDK banner.
		server.on("ios/getUrl", request -> {
			JsonObject reply = new JsonObject();
			reply.addProperty("isShow", text(server.store.list("surveyBanner").get(0).getAsJsonObject(), "isShow"));
			reply.addProperty("nowTime", server.now());
			return reply;
		});

		// An answer sheet of a survey, or a vote on a poll: once per user, not after the end; a survey's points once.
		server.on("android/subjectSubmit", request -> {
			JsonObject user = server.store.find("users", "id", request.param("userId"));
			JsonObject subject = server.store.find("subjects", "id", request.param("id"));
			if (user == null)
				return submitReply(server, "-1", "请先登录");
			if (subject == null)
				return submitReply(server, "-1", "该调查不存在");
			boolean poll = "3".equals(text(subject, "tradeId"));
			if (text(subject, "status").equals(poll ? "4" : "2"))
				return submitReply(server, "-1", poll ? "该投票已结束" : "该调查已结束");
			if (participation(server, subject, request.param("userId")) != null)
				return submitReply(server, "-1", poll ? "您已经投过票了" : "您已参与过该调查");
			JsonObject record = new JsonObject();
			record.addProperty("subjectId", text(subject, "id"));
			record.addProperty("userId", text(user, "id"));
			record.addProperty("time", server.now());
			JsonElement questions = request.json != null ? request.json.get("questions") : null;
			record.add("questions", questions != null ? questions : new JsonArray());
			server.store.list("participations").add(record);
			JsonObject reply = submitReply(server, "0", "");
			int jf = Integer.parseInt(text(subject, "jf").isEmpty() ? "0" : text(subject, "jf"));
			if (!poll && jf > 0) {
				user.addProperty("jf", String.valueOf(Integer.parseInt(text(user, "jf")) + jf));
				reply.addProperty("prizeName", "获得" + jf + "积分");
			}
			return reply;
		});

		// The surveys the user took part in, newest first.
		server.on("ios/userSubList", request -> {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonElement e : server.store.list("participations")) {
				JsonObject p = e.getAsJsonObject();
				JsonObject subject = server.store.find("subjects", "id", text(p, "subjectId"));
				if (!text(p, "userId").equals(request.param("userId")) || subject == null
						|| !"1".equals(text(subject, "tradeId")))
					continue;
				JsonObject row = new JsonObject();
				row.addProperty("id", text(subject, "id"));
				row.addProperty("title", text(subject.getAsJsonObject("survey"), "title"));
				row.addProperty("beginTime", showTime(text(p, "time")));
				row.addProperty("sort", text(p, "time"));
				rows.add(row);
			}
			rows.sort((a, b) -> text(b, "sort").compareTo(text(a, "sort")));
			JsonObject reply = server.reply(1, "");
			reply.addProperty("totalSize", String.valueOf(rows.size()));
			reply.add("subjectList", page(rows, request, "sort"));
			return reply;
		});

		// Comments of a survey or poll: method=get pages them, newest first; method=save adds one (code "0").
		server.on("api/subjectComment", request -> {
			JsonObject subject = server.store.find("subjects", "id", request.param("subjectId"));
			if ("save".equals(request.param("method"))) {
				String message = request.param("message").trim();
				if (server.store.find("users", "id", request.param("userId")) == null)
					return server.reply(1, "请先登录");
				if (subject == null)
					return server.reply(1, "评论的内容不存在");
				if (message.isEmpty())
					return server.reply(1, "评论内容不能为空");
				if (message.length() > 50)
					return server.reply(1, "评论最多50个字");
				JsonObject comment = new JsonObject();
				comment.addProperty("subjectId", text(subject, "id"));
				comment.addProperty("tradeId", request.param("tradeId"));
				comment.addProperty("userId", request.param("userId"));
				comment.addProperty("content", message);
				comment.addProperty("time", server.now());
				server.store.add("comments", comment);
				return server.reply(0, "评论成功");
			}
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonElement e : server.store.list("comments")) {
				JsonObject c = e.getAsJsonObject();
				if (!text(c, "subjectId").equals(request.param("subjectId")))
					continue;
				JsonObject user = server.store.find("users", "id", text(c, "userId"));
				JsonObject row = new JsonObject();
				row.addProperty("userName", user == null ? "" : !text(user, "nickName").isEmpty()
						? text(user, "nickName") : text(user, "username"));
				row.addProperty("content", text(c, "content"));
				row.addProperty("time", showTime(text(c, "time")));
				row.addProperty("sort", text(c, "time") + String.format("%09d", c.get("id").getAsLong()));
				rows.add(row);
			}
			rows.sort((a, b) -> text(b, "sort").compareTo(text(a, "sort")));
			JsonObject reply = server.reply(1, "");
			reply.addProperty("totalSize", String.valueOf(rows.size()));
			reply.add("list", page(rows, request, "sort"));
			return reply;
		});

		// Favourites: method=save adds a survey or poll, get lists them (userStatus 1 taken part, 2 not yet),
		// delete removes one of the user's own.
		server.on("api/addFavorite", request -> {
			String userId = request.param("userId");
			String method = request.param("method");
			if ("save".equals(method)) {
				JsonObject subject = server.store.find("subjects", "id", request.param("subjectId"));
				if (server.store.find("users", "id", userId) == null)
					return server.reply(-1, "请先登录");
				if (subject == null || !text(subject, "tradeId").equals(request.param("tradeId")))
					return server.reply(-1, "收藏的内容不存在");
				for (JsonElement e : server.store.list("favorites")) {
					JsonObject f = e.getAsJsonObject();
					if (text(f, "userId").equals(userId) && text(f, "subjectId").equals(text(subject, "id")))
						return server.reply(-1, "您已经收藏过了");
				}
				JsonObject favorite = new JsonObject();
				favorite.addProperty("userId", userId);
				favorite.addProperty("subjectId", text(subject, "id"));
				favorite.addProperty("tradeId", text(subject, "tradeId"));
				favorite.addProperty("time", server.now());
				server.store.add("favorites", favorite);
				return server.reply(1, "收藏成功");
			}
			if ("delete".equals(method)) {
				for (Iterator<JsonElement> it = server.store.list("favorites").iterator(); it.hasNext();) {
					JsonObject f = it.next().getAsJsonObject();
					if (text(f, "id").equals(request.param("favoriteId")) && text(f, "userId").equals(userId)) {
						it.remove();
						return server.reply(1, "取消收藏成功");
					}
				}
				return server.reply(-1, "收藏不存在");
			}
			boolean taken = "1".equals(request.param("userStatus"));
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonElement e : server.store.list("favorites")) {
				JsonObject f = e.getAsJsonObject();
				JsonObject subject = server.store.find("subjects", "id", text(f, "subjectId"));
				if (!text(f, "userId").equals(userId) || subject == null
						|| (participation(server, subject, userId) != null) != taken)
					continue;
				JsonObject survey = subject.getAsJsonObject("survey");
				JsonObject row = new JsonObject();
				row.addProperty("img", server.url(text(subject, "img")));
				row.addProperty("title", text(survey, "title"));
				row.addProperty("desc", text(survey, "desc"));
				row.addProperty("attention", text(subject, "attention"));
				row.addProperty("favoriteId", text(f, "id"));
				row.addProperty("tradeId", text(subject, "tradeId"));
				row.addProperty("subjectId", text(subject, "id"));
				rows.add(row);
			}
			rows.sort((a, b) -> Long.compare(Long.parseLong(text(b, "favoriteId")), Long.parseLong(text(a, "favoriteId"))));
			int pageSize = Math.max(1, number(request.param("pageSize"), 10));
			JsonObject reply = server.reply(1, "");
			reply.addProperty("totalSize", String.valueOf(rows.size()));
			reply.addProperty("totalPage", String.valueOf((rows.size() + pageSize - 1) / pageSize));
			reply.add("FavoriteList", page(rows, request, null));
			return reply;
		});

		// Hot activities not yet over (endTime yyyy-MM-dd), the latest started first; code 0 as a number.
		server.on("api/hot", request -> {
			String today = server.now().substring(0, 8);
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonElement e : server.store.list("hot")) {
				JsonObject h = e.getAsJsonObject().deepCopy();
				if (text(h, "endTime").replace("-", "").compareTo(today) < 0)
					continue;
				h.addProperty("img", server.url(text(h, "img")));
				h.addProperty("url", server.url(text(h, "url")));
				h.addProperty("shareUrl", server.url(text(h, "shareUrl")));
				rows.add(h);
			}
			rows.sort((a, b) -> text(b, "startTime").compareTo(text(a, "startTime")));
			JsonObject reply = server.reply(0, "");
			JsonArray list = new JsonArray();
			for (JsonObject row : rows) {
				list.add(row);
			}
			reply.add("loading", list);
			return reply;
		});

		// A hot activity's own page ("hot/<id>.html"), which the in-app browser opens.
		server.on("hot/*", request -> {
			JsonObject h = server.store.find("hot", "id", request.path.replaceAll(".*/|\\.html$", ""));
			return h == null ? null : "<html><head><meta charset=\"utf-8\"><title>" + text(h, "title") + "</title></head><body><h1>"
					+ text(h, "title") + "</h1><p>" + text(h, "desc") + "</p><p>" + text(h, "startTime") + " ~ "
					+ text(h, "endTime") + "</p></body></html>";
		});

		// A share: type "0" a tap on a platform, "1" a share made. A share made draws once a day per user: the
		// first one wins ("1"), later ones find the day's draw used ("2"); without a user there is no draw ("3").
		server.on("api/saveShareRecord", request -> {
			JsonObject record = new JsonObject();
			for (String field : new String[] { "userId", "phone", "nickName", "shareContent", "shareChannel", "type" }) {
				record.addProperty(field, request.param(field));
			}
			record.addProperty("time", server.now());
			JsonObject reply = server.reply(1, "");
			if ("1".equals(request.param("type"))) {
				String isPrize = "1";
				if (server.store.find("users", "id", request.param("userId")) == null) {
					isPrize = "3";
				} else {
					for (JsonElement e : server.store.list("shareRecords")) {
						JsonObject r = e.getAsJsonObject();
						if ("1".equals(text(r, "type")) && text(r, "userId").equals(request.param("userId"))
								&& text(r, "time").startsWith(server.now().substring(0, 8)))
							isPrize = "2";
					}
				}
				record.addProperty("isPrize", isPrize);
				reply.addProperty("isPrize", isPrize);
			}
			server.store.add("shareRecords", record);
			return reply;
		});
	}

	private static JsonObject submitReply(StubServer server, String code, String errorInfo) {
		JsonObject reply = server.reply(0, errorInfo);
		reply.addProperty("code", code);
		return reply;
	}

	/** The user's participation in the subject, or null. */
	private static JsonObject participation(StubServer server, JsonObject subject, String userId) {
		for (JsonElement e : server.store.list("participations")) {
			JsonObject p = e.getAsJsonObject();
			if (text(p, "subjectId").equals(text(subject, "id")) && text(p, "userId").equals(userId))
				return p;
		}
		return null;
	}

	/** The rows of the requested page (pageSize, currentPage), without the sort key. */
	private static JsonArray page(List<JsonObject> rows, Request request, String sortKey) {
		int size = Math.max(1, number(request.param("pageSize"), 10));
		int from = (Math.max(1, number(request.param("currentPage"), 1)) - 1) * size;
		JsonArray page = new JsonArray();
		for (int i = from; i < Math.min(rows.size(), from + size); i++) {
			JsonObject row = rows.get(i);
			if (sortKey != null)
				row.remove(sortKey);
			page.add(row);
		}
		return page;
	}

	private static int number(String value, int otherwise) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** yyyyMMddHHmmss as the lists show it: yyyy-MM-dd HH:mm. */
	private static String showTime(String time) {
		return time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6, 8) + " "
				+ time.substring(8, 10) + ":" + time.substring(10, 12);
	}

	private static String text(JsonObject record, String field) {
		JsonElement value = record.get(field);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}
}
