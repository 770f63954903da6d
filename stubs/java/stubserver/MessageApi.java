/*
 * Part of the stand-in back end (see StubServer): messages and services: push, new-survey count, messages, version check and APK, feedback.
 * Data: stubs/data/messages.json (messages {id, userId ("" for everyone), title, desc, content, time}, versions {id,
 * flag, versionName, desc, apk, isMust, isLimit}, feedback); the update APK is stubs/data/apk/xqw-37.apk
 * (made by stubs/apk/make-apk.sh).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

final class MessageApi {
	private MessageApi() {
	}

	static void register(StubServer server) {
		server.seed("messages.json");

		// MessageService: ?method=getSubject|getMess&simId&userId -> {code, errorInfo, nowTime, list:[{id, title, desc}]};
		// today's new surveys (begun on the server's date, not yet taken by the user) and today's messages
		server.on("api/ipush", request -> {
			String userId = request.param("userId");
			String today = server.now().substring(0, 8);
			JsonArray list = new JsonArray();
			if ("getSubject".equals(request.param("method"))) {
				for (JsonElement e : server.store.list("subjects")) {
					JsonObject s = e.getAsJsonObject();
					if ("1".equals(str(s, "tradeId")) && isOpenSurvey(s) && today.equals(str(s, "beginTime"))
							&& !participated(server, s, userId)) {
						JsonObject survey = s.getAsJsonObject("survey");
						list.add(item(str(s, "id"), str(survey, "title"), str(survey, "desc")));
					}
				}
			} else if ("getMess".equals(request.param("method"))) {
				for (JsonObject m : messagesOf(server, userId)) {
					if (str(m, "time").startsWith(today))
						list.add(item(str(m, "id"), str(m, "title"), str(m, "desc")));
				}
			} else {
				return server.reply(-1, "推送类型不正确");
			}
			JsonObject reply = server.reply(0, "");
			reply.add("list", list);
			return reply;
		});

		// MessageListActivity: ?method=get&pageSize&currentPage&userId -> {code, errorInfo, totalSize, MessageList:[{id, title, time}]}
		server.on("api/message", request -> {
			String userId = request.param("userId");
			if (userId.isEmpty())
				return server.reply(-1, "请先登录");
			if (server.store.find("users", "id", userId) == null)
				return server.reply(-1, "用户不存在");
			List<JsonObject> all = messagesOf(server, userId);
			int size = (int) Math.max(1, number(request.param("pageSize"), 10));
			int page = (int) Math.max(1, number(request.param("currentPage"), 1));
			JsonArray rows = new JsonArray();
			for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
				JsonObject m = all.get(i);
				JsonObject row = new JsonObject();
				row.addProperty("id", str(m, "id"));
				row.addProperty("title", str(m, "title"));
				row.addProperty("time", str(m, "time"));
				rows.add(row);
			}
			JsonObject reply = server.reply(0, "");
			reply.addProperty("totalSize", all.size());
			reply.add("MessageList", rows);
			return reply;
		});

		// MessageViewActivity: the message page under PIC_DOMAIN, ?msgId=<id>
		server.on("xqwwap/client/message.jsp", request -> {
			JsonObject m = server.store.find("messages", "id", request.param("msgId"));
			if (m == null)
				return page("消息", "<p>该消息不存在或已删除。</p>");
			String t = str(m, "time");
			String time = t.length() < 12 ? t : t.substring(0, 4) + "-" + t.substring(4, 6) + "-" + t.substring(6, 8)
					+ " " + t.substring(8, 10) + ":" + t.substring(10, 12);
			return page(str(m, "title"), "<h3>" + html(str(m, "title")) + "</h3><p class=\"time\">" + time
					+ "</p><div class=\"content\">" + html(str(m, "content")) + "</div>");
		});

		// CheckVersionAction: ?id=<the app's version code>&flag=2 -> the newest later version {code 0, errorInfo, isMust,
		// isLimit, url, id, desc}, must/limit when any version after the app's says so; none -> {code 1, errorInfo}
		server.on("api/updateVersion", request -> {
			long current = number(request.param("id"), -1);
			if (current < 0)
				return server.reply(-1, "版本号不正确");
			JsonObject newest = null;
			boolean must = false;
			boolean limit = false;
			for (JsonElement e : server.store.list("versions")) {
				JsonObject v = e.getAsJsonObject();
				if (!str(v, "flag").equals(request.param("flag")) || number(str(v, "id"), 0) <= current)
					continue;
				must |= "1".equals(str(v, "isMust"));
				limit |= "1".equals(str(v, "isLimit"));
				if (newest == null || number(str(v, "id"), 0) > number(str(newest, "id"), 0))
					newest = v;
			}
			if (newest == null)
				return server.reply(1, "已是最新版本");
			JsonObject reply = server.reply(0, "发现新版本" + str(newest, "versionName"));
			reply.addProperty("isMust", must ? "1" : "0");
			reply.addProperty("isLimit", limit ? "1" : "0");
			reply.addProperty("url", server.url(str(newest, "apk")));
			reply.addProperty("id", str(newest, "id"));
			reply.addProperty("desc", str(newest, "desc"));
			return reply;
		});

		// UpdateApkService: the APK files of the versions (stubs/data/apk)
		server.on("apk/*", request -> {
			InputStream in = MessageApi.class.getResourceAsStream("/" + request.path);
			if (in == null)
				return null;
			try (InputStream stream = in) {
				return new StubServer.Response(200, "application/vnd.android.package-archive", stream.readAllBytes());
			}
		});

		// FeedbackActivity: multipart QUESTION_MIDEA<i> (pictures), apiKey, type, userid, message -> {code, errorInfo}
		server.on("api/userFeedbackAndroid", request -> {
			String refusal = feedbackRefusal(server, request.param("userid"), request.param("message"));
			if (refusal == null && !request.param("type").matches("[1-4]"))
				refusal = "请选择反馈类型";
			if (refusal == null && request.files.size() > 4)
				refusal = "最多上传4张图片";
			if (refusal != null)
				return server.reply(-1, refusal);
			JsonObject record = feedback(server, request.param("userid"), request.param("type"), request.param("message"));
			JsonArray pics = record.getAsJsonArray("pics");
			for (int i = 0; i < 10; i++) {
				Request.Upload file = request.files.get("QUESTION_MIDEA" + i);
				if (file != null) {
					String ext = file.fileName.contains(".") ? file.fileName.substring(file.fileName.lastIndexOf('.')) : "";
					pics.add(server.upload("feedback" + record.get("id").getAsString() + "_" + pics.size() + ext, file.bytes));
				}
			}
			return server.reply(0, "感谢您的反馈，我们会尽快处理！");
		});

		// FeedbackInputActivity: ?apiKey&userid&message -> {code, errorInfo}
		server.on("api/userFeedback", request -> {
			String message = request.param("message");
			String refusal = feedbackRefusal(server, request.param("userid"), message);
			if (refusal == null && message.length() > 140)
				refusal = "反馈内容不能超过140字";
			if (refusal != null)
				return server.reply(-1, refusal);
			feedback(server, request.param("userid"), "", message);
			return server.reply(0, "");
		});
	}

	private static String feedbackRefusal(StubServer server, String userId, String message) {
		if (userId.isEmpty() || server.store.find("users", "id", userId) == null)
			return "请先登录";
		if (message.trim().isEmpty())
			return "反馈内容不能为空";
		return null;
	}

	private static JsonObject feedback(StubServer server, String userId, String type, String message) {
		JsonObject record = new JsonObject();
		record.addProperty("userId", userId);
		record.addProperty("type", type);
		record.addProperty("message", message);
		record.addProperty("time", server.now());
		record.add("pics", new JsonArray());
		return server.store.add("feedback", record);
	}

	/** The user's own messages and those to everyone, newest first. */
	private static List<JsonObject> messagesOf(StubServer server, String userId) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : server.store.list("messages")) {
			JsonObject m = e.getAsJsonObject();
			if (str(m, "userId").isEmpty() || str(m, "userId").equals(userId))
				list.add(m);
		}
		list.sort((a, b) -> str(b, "time").compareTo(str(a, "time")) != 0 ? str(b, "time").compareTo(str(a, "time"))
				: Long.compare(number(str(b, "id"), 0), number(str(a, "id"), 0)));
		return list;
	}

	/** A survey open to take: "1", or "3" for a published questionnaire. */
	private static boolean isOpenSurvey(JsonObject s) {
		return "1".equals(str(s, "status")) || "3".equals(str(s, "status"));
	}

	private static boolean participated(StubServer server, JsonObject subject, String userId) {
		for (JsonElement e : server.store.list("participations")) {
			JsonObject p = e.getAsJsonObject();
			if (str(p, "subjectId").equals(str(subject, "id")) && str(p, "userId").equals(userId))
				return true;
		}
		return false;
	}

	private static JsonObject item(String id, String title, String desc) {
		JsonObject item = new JsonObject();
		item.addProperty("id", id);
		item.addProperty("title", title);
		item.addProperty("desc", desc);
		return item;
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + html(title) + "</title></head><body>" + body + "</body></html>";
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String str(JsonObject o, String field) {
		return o != null && o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
	}

	private static long number(String s, long fallback) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
