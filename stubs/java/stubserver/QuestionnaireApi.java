/*
 * Part of the stand-in back end (see StubServer): creating questionnaires and their questions.
 *
 * A questionnaire is a `subjects` record of its author (tradeId "1", userId = author, status "6" while it is
 * written, "3" once published) kept in the survey detail shape (survey + question[info, items]), so that a published
 * one is taken like any survey. Question types: danxuan 1, duoxuan 2, tiankong 3, wenda 4, juzhen 6, paixu 7 (rank
 * all) or 8 (rank the first limitNum). Item ids follow 100000 + 10000*n within a questionnaire (the survey screens
 * derive view ids from them), question ids are unique numbers above the seeded ones. A change to the questions of a
 * published questionnaire pauses it (status "6") until it is published again. The preview (nextUrl, also the share
 * page) and the result page are plain HTML pages served here.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

final class QuestionnaireApi {
	private static final String VIEW = "xqwwap/questionnaire/view";
	private static final String RESULT = "xqwwap/questionnaire/result";

	private QuestionnaireApi() {
	}

	static void register(StubServer server) {
		// {userId, pageSize, currentPage} → {totalSize, surveyList:[{id, title, overview, attendNum, status, shareUrl, resultUrl}]}
		server.on("api/listMySurvey", request -> {
			String userId = request.param("userId");
			if (server.store.find("users", "id", userId) == null)
				return server.reply(0, "请先登录");
			List<JsonObject> mine = new ArrayList<>();
			for (JsonElement e : server.store.list("subjects")) {
				JsonObject s = e.getAsJsonObject();
				if ("1".equals(str(s, "tradeId")) && userId.equals(str(s, "userId")))
					mine.add(s);
			}
			mine.sort((a, b) -> Long.compare(Long.parseLong(str(b, "id")), Long.parseLong(str(a, "id"))));
			int size = number(request.param("pageSize"), 10);
			int page = number(request.param("currentPage"), 1);
			JsonArray rows = new JsonArray();
			for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
				JsonObject s = mine.get(i);
				JsonObject survey = s.getAsJsonObject("survey");
				JsonObject row = new JsonObject();
				row.addProperty("id", str(s, "id"));
				row.addProperty("title", str(survey, "title"));
				row.addProperty("overview", str(survey, "desc"));
				row.addProperty("attendNum", String.valueOf(attendNum(server, str(s, "id"))));
				row.addProperty("status", str(s, "status"));
				row.addProperty("shareUrl", server.url("/" + VIEW + "?subjectId=" + str(s, "id")));
				row.addProperty("resultUrl", server.url("/" + RESULT + "?subjectId=" + str(s, "id")));
				rows.add(row);
			}
			JsonObject reply = server.reply(1, "");
			reply.addProperty("totalSize", String.valueOf(mine.size()));
			reply.add("surveyList", rows);
			return reply;
		});

		// {userId, title, overView} → {subjectId}
		server.on("api/createSurvey", request -> {
			JsonObject user = server.store.find("users", "id", request.param("userId"));
			String title = request.param("title").trim();
			if (user == null)
				return server.reply(0, "请先登录");
			if (title.isEmpty())
				return server.reply(0, "请输入问卷名称");
			if (title.length() > 50)
				return server.reply(0, "问卷名称不能超过50个字");
			for (JsonElement e : server.store.list("subjects")) {
				JsonObject s = e.getAsJsonObject();
				if (str(user, "id").equals(str(s, "userId")) && "1".equals(str(s, "tradeId"))
						&& title.equals(str(s.getAsJsonObject("survey"), "title")))
					return server.reply(0, "已有同名问卷，请换一个名称");
			}
			String today = server.now().substring(0, 8);
			JsonObject survey = new JsonObject();
			survey.addProperty("title", title);
			survey.addProperty("img", "");
			survey.addProperty("userType", "1");
			survey.addProperty("participate", "0");
			survey.addProperty("desc", request.param("overView"));
			survey.addProperty("uniqueUser", "1");
			survey.addProperty("status", "6");
			survey.addProperty("startTime", today);
			survey.addProperty("createUserName", str(user, "nickName"));
			survey.addProperty("result", "感谢您的参与");
			survey.addProperty("password", "");
			survey.addProperty("p_name", "");
			JsonObject subject = new JsonObject();
			subject.addProperty("tradeId", "1");
			subject.addProperty("userId", str(user, "id"));
			subject.addProperty("status", "6");
			subject.addProperty("jf", "0");
			subject.addProperty("attention", "0");
			subject.addProperty("img", "");
			subject.addProperty("beginTime", today);
			subject.add("survey", survey);
			subject.add("question", new JsonArray());
			server.store.add("subjects", subject);
			survey.addProperty("id", str(subject, "id"));
			JsonObject reply = server.reply(1, "创建成功");
			reply.addProperty("subjectId", str(subject, "id"));
			return reply;
		});

		// {subjectId, userId}
		server.on("api/delMySurvey", request -> {
			JsonObject subject = mine(server, request);
			if (subject == null)
				return server.reply(0, "问卷不存在");
			server.store.list("subjects").remove(subject);
			return server.reply(1, "删除成功");
		});

		// {subjectId, userId} → {nextUrl, surveyList:[{id, questionNo, questionType, title}]}
		server.on("api/listMyQuestion", request -> {
			JsonObject subject = mine(server, request);
			if (subject == null)
				return server.reply(0, "问卷不存在");
			JsonArray rows = new JsonArray();
			for (JsonElement e : subject.getAsJsonArray("question")) {
				JsonObject info = e.getAsJsonObject().getAsJsonObject("info");
				JsonObject row = new JsonObject();
				row.addProperty("id", str(info, "questionId"));
				row.addProperty("questionNo", str(info, "no"));
				row.addProperty("questionType", str(info, "type"));
				row.addProperty("title", str(info, "title"));
				rows.add(row);
			}
			JsonObject reply = server.reply(1, "");
			reply.addProperty("nextUrl", server.url("/" + VIEW + "?subjectId=" + str(subject, "id")));
			reply.add("surveyList", rows);
			return reply;
		});

		// {subjectId, userId, questionId, questionNo}
		server.on("api/delMyQuestion", request -> {
			JsonObject subject = mine(server, request);
			if (subject == null)
				return server.reply(0, "问卷不存在");
			JsonObject question = question(subject, request.param("questionId"));
			if (question == null)
				return server.reply(0, "题目不存在");
			subject.getAsJsonArray("question").remove(question);
			changed(subject);
			return server.reply(1, "删除成功");
		});

		// {subjectId, userId, method, jeason}
		server.on("api/createMyQuestion", request -> save(server, request, null));

		// {subjectId, userId, questionId, method, jeason}
		server.on("api/editQuestion", request -> {
			JsonObject subject = mine(server, request);
			JsonObject question = subject == null ? null : question(subject, request.param("questionId"));
			if (subject != null && question == null)
				return server.reply(0, "题目不存在");
			return save(server, request, question);
		});

		// {subjectId, userId, questionId} → {title, limitNum, items:[{itemName, img}]} (matrix: rowItems, colItems)
		server.on("api/preEditQuestion", request -> {
			JsonObject subject = mine(server, request);
			if (subject == null)
				return server.reply(0, "问卷不存在");
			JsonObject question = question(subject, request.param("questionId"));
			if (question == null)
				return server.reply(0, "题目不存在");
			JsonObject info = question.getAsJsonObject("info");
			String type = str(info, "type");
			JsonObject reply = server.reply(1, "");
			reply.addProperty("title", str(info, "title"));
			reply.addProperty("limitNum", str(info, "limitNum"));
			JsonArray items = new JsonArray();
			JsonArray rowItems = new JsonArray();
			JsonArray colItems = new JsonArray();
			if (!"3".equals(type) && !"4".equals(type)) {
				for (JsonElement e : question.getAsJsonArray("items")) {
					JsonObject item = e.getAsJsonObject();
					JsonObject option = new JsonObject();
					boolean column = "6".equals(type) && !str(item, "colItemName").isEmpty();
					option.addProperty("itemName", column ? str(item, "colItemName") : str(item, "itemName"));
					option.addProperty("img", server.url(str(item, "img")));
					("6".equals(type) ? column ? colItems : rowItems : items).add(option);
				}
			}
			reply.add("items", items);
			if ("6".equals(type)) {
				reply.add("rowItems", rowItems);
				reply.add("colItems", colItems);
			}
			return reply;
		});

		// {subjectId, userId}
		server.on("api/releaseSurvey", request -> {
			JsonObject subject = mine(server, request);
			if (subject == null)
				return server.reply(0, "问卷不存在");
			if (subject.getAsJsonArray("question").size() == 0)
				return server.reply(0, "问卷还没有题目，请先添加题目");
			String today = server.now().substring(0, 8);
			subject.addProperty("status", "3");
			subject.addProperty("beginTime", today);
			subject.getAsJsonObject("survey").addProperty("status", "1");
			subject.getAsJsonObject("survey").addProperty("startTime", today);
			return server.reply(1, "发布成功");
		});

		// the questionnaire as those who take it will see it: the preview after editing and the shared page
		server.on(VIEW, request -> {
			JsonObject subject = questionnaire(server, request.param("subjectId"));
			if (subject == null)
				return page("问卷", "<p>问卷不存在</p>");
			StringBuilder body = new StringBuilder();
			body.append("<p>").append(esc(str(subject.getAsJsonObject("survey"), "desc"))).append("</p>");
			for (JsonElement e : subject.getAsJsonArray("question")) {
				JsonObject info = e.getAsJsonObject().getAsJsonObject("info");
				body.append("<h3>").append(str(info, "no")).append("、").append(esc(str(info, "title")))
						.append("（").append(typeName(str(info, "type"))).append("）</h3><ul>");
				for (JsonElement i : e.getAsJsonObject().getAsJsonArray("items")) {
					if (!"3".equals(str(info, "type")) && !"4".equals(str(info, "type")))
						body.append("<li>").append(esc(itemName(i.getAsJsonObject()))).append("</li>");
				}
				body.append("</ul>");
			}
			return page(str(subject.getAsJsonObject("survey"), "title"), body.toString());
		});

		// how many took part, and how often each option was chosen (text answers listed)
		server.on(RESULT, request -> {
			JsonObject subject = questionnaire(server, request.param("subjectId"));
			if (subject == null)
				return page("问卷结果", "<p>问卷不存在</p>");
			List<JsonObject> answers = new ArrayList<>();
			for (JsonElement e : server.store.list("participations")) {
				if (str(e.getAsJsonObject(), "subjectId").equals(str(subject, "id")) && e.getAsJsonObject().has("questions"))
					answers.addAll(toObjects(e.getAsJsonObject().getAsJsonArray("questions")));
			}
			StringBuilder body = new StringBuilder("<p>参与人数：" + attendNum(server, str(subject, "id")) + "</p>");
			for (JsonElement e : subject.getAsJsonArray("question")) {
				JsonObject info = e.getAsJsonObject().getAsJsonObject("info");
				body.append("<h3>").append(str(info, "no")).append("、").append(esc(str(info, "title"))).append("</h3><ul>");
				for (JsonElement i : e.getAsJsonObject().getAsJsonArray("items")) {
					String itemId = str(i.getAsJsonObject(), "itemId");
					int count = 0;
					StringBuilder texts = new StringBuilder();
					for (JsonObject answer : answers) {
						for (JsonObject chosen : toObjects(answer.getAsJsonArray("items"))) {
							if (itemId.equals(str(chosen, "itemId"))) {
								count++;
								if (!str(chosen, "textContent").isEmpty())
									texts.append("<br>").append(esc(str(chosen, "textContent")));
							}
						}
					}
					String type = str(info, "type");
					body.append("<li>").append("3".equals(type) || "4".equals(type) ? "回答" : esc(itemName(i.getAsJsonObject())))
							.append("：").append(count).append(texts).append("</li>");
				}
				body.append("</ul>");
			}
			return page(str(subject.getAsJsonObject("survey"), "title") + " 结果", body.toString());
		});
	}

	/** Adds the question (question null) or replaces it, from the method and the jeason the editors send. */
	private static JsonObject save(StubServer server, Request request, JsonObject question) {
		JsonObject subject = mine(server, request);
		if (subject == null)
			return server.reply(0, "问卷不存在");
		String method = request.param("method");
		JsonObject sent;
		try {
			sent = JsonParser.parseString(request.param("jeason")).getAsJsonObject();
		} catch (RuntimeException e) {
			return server.reply(0, "题目数据格式不正确");
		}
		String title = str(sent, "title").trim();
		List<JsonObject> items = toObjects(sent.getAsJsonArray("items"));
		List<JsonObject> rows = toObjects(sent.getAsJsonArray("rowItems"));
		List<JsonObject> cols = toObjects(sent.getAsJsonArray("colItems"));
		String type;
		switch (method) {
		case "danxuan": type = "1"; break;
		case "duoxuan": type = "2"; break;
		case "tiankong": type = "3"; break;
		case "wenda": type = "4"; break;
		case "juzhen": type = "6"; break;
		case "paixu": type = "7"; break;
		default: return server.reply(0, "题型不正确");
		}
		if (title.isEmpty() || title.length() > 200)
			return server.reply(0, "题干字数200字以内");
		if ("3".equals(type) && !title.contains("###"))
			return server.reply(0, "请输入填空的空格（###）");
		List<JsonObject> options = new ArrayList<>("6".equals(type) ? rows : items);
		if ("6".equals(type))
			options.addAll(cols);
		for (JsonObject option : options) {
			if (str(option, "itemName").trim().isEmpty())
				return server.reply(0, "请输入选项内容");
		}
		boolean choice = !"3".equals(type) && !"4".equals(type);
		if (choice && ("6".equals(type) ? rows.size() < 2 || cols.size() < 2 : items.size() < 2))
			return server.reply(0, "选项最少为2个");
		if (items.size() > 14 || rows.size() > 14 || cols.size() > 14)
			return server.reply(0, "最多支持14个选项");
		int limitNum = 0;
		if ("2".equals(type) || "7".equals(type)) {
			limitNum = number(str(sent, "limitNum"), 0);
			if (limitNum < 1)
				return server.reply(0, "请输入大于0的数");
			if (limitNum > items.size())
				return server.reply(0, "最多选择应少于选项数");
			if ("7".equals(type) && limitNum < items.size())
				type = "8";
		}

		JsonArray questions = subject.getAsJsonArray("question");
		List<String> oldIds = new ArrayList<>();
		JsonObject info;
		if (question == null) {
			info = new JsonObject();
			info.addProperty("questionId", nextQuestionId(server));
			info.addProperty("no", String.valueOf(questions.size() + 1));
			question = new JsonObject();
			question.add("info", info);
			questions.add(question);
		} else {
			info = question.getAsJsonObject("info");
			for (JsonObject item : toObjects(question.getAsJsonArray("items")))
				oldIds.add(str(item, "itemId"));
		}
		info.addProperty("type", type);
		info.addProperty("title", title);
		info.addProperty("limitNum", limitNum);
		info.addProperty("allowEmpty", "0");
		info.addProperty("allowMulti", "2".equals(type) ? "1" : "0");
		info.addProperty("displayInline", "0");

		// fill-in and free text carry one item: the fill-in's template is its title, ### a blank
		if (!choice) {
			JsonObject only = new JsonObject();
			only.addProperty("itemName", title);
			options = List.of(only);
		}
		int n = lastItemNo(subject);
		JsonArray stored = new JsonArray();
		for (int i = 0; i < options.size(); i++) {
			JsonObject option = options.get(i);
			String itemId = i < oldIds.size() ? oldIds.get(i) : String.valueOf(100000 + 10000 * ++n);
			boolean column = "6".equals(type) && i >= rows.size();
			JsonObject item = new JsonObject();
			item.addProperty("itemId", itemId);
			item.addProperty("itemName", column ? "" : str(option, "itemName").trim());
			item.addProperty("no", String.valueOf(i + 1));
			String img = str(option, "img");
			item.addProperty("img", img.isEmpty() ? ""
					: server.upload(str(subject, "id") + "-" + itemId + ".png", Base64.getMimeDecoder().decode(img)));
			item.addProperty("textSize", "0");
			item.addProperty("nextQuestionId", "");
			item.addProperty("colItemName", column ? str(option, "itemName").trim() : "");
			stored.add(item);
		}
		question.add("items", stored);
		changed(subject);
		return server.reply(1, oldIds.isEmpty() ? "添加成功" : "修改成功");
	}

	/** The questionnaire named by subjectId if it belongs to the user who asks, else null. */
	private static JsonObject mine(StubServer server, Request request) {
		JsonObject subject = questionnaire(server, request.param("subjectId"));
		String userId = request.param("userId");
		return subject != null && !userId.isEmpty() && userId.equals(str(subject, "userId")) ? subject : null;
	}

	/** A questionnaire that a user wrote (a survey with an author), or null. */
	private static JsonObject questionnaire(StubServer server, String id) {
		JsonObject subject = server.store.find("subjects", "id", id);
		return subject != null && "1".equals(str(subject, "tradeId")) && !str(subject, "userId").isEmpty() ? subject
				: null;
	}

	private static JsonObject question(JsonObject subject, String questionId) {
		for (JsonElement e : subject.getAsJsonArray("question")) {
			if (str(e.getAsJsonObject().getAsJsonObject("info"), "questionId").equals(questionId))
				return e.getAsJsonObject();
		}
		return null;
	}

	/** Numbers the questions 1.. in order again; a published questionnaire whose questions change is paused. */
	private static void changed(JsonObject subject) {
		int no = 1;
		for (JsonElement e : subject.getAsJsonArray("question"))
			e.getAsJsonObject().getAsJsonObject("info").addProperty("no", String.valueOf(no++));
		if ("3".equals(str(subject, "status"))) {
			subject.addProperty("status", "6");
			subject.getAsJsonObject("survey").addProperty("status", "6");
		}
	}

	/** The highest n of the questionnaire's item ids 100000 + 10000*n. */
	private static int lastItemNo(JsonObject subject) {
		int n = 0;
		for (JsonElement q : subject.getAsJsonArray("question")) {
			for (JsonObject item : toObjects(q.getAsJsonObject().getAsJsonArray("items")))
				n = Math.max(n, (Integer.parseInt(str(item, "itemId")) - 100000) / 10000);
		}
		return n;
	}

	/** A question id above every survey question id (never "1" or "2", which end a survey). */
	private static String nextQuestionId(StubServer server) {
		long max = 10;
		for (JsonElement s : server.store.list("subjects")) {
			if (!"1".equals(str(s.getAsJsonObject(), "tradeId")) || !s.getAsJsonObject().has("question"))
				continue;
			for (JsonElement q : s.getAsJsonObject().getAsJsonArray("question"))
				max = Math.max(max, Long.parseLong(str(q.getAsJsonObject().getAsJsonObject("info"), "questionId")));
		}
		return String.valueOf(max + 1);
	}

	private static int attendNum(StubServer server, String subjectId) {
		int n = 0;
		for (JsonElement e : server.store.list("participations")) {
			if (subjectId.equals(str(e.getAsJsonObject(), "subjectId")))
				n++;
		}
		return n;
	}

	private static String itemName(JsonObject item) {
		return str(item, "itemName").isEmpty() ? str(item, "colItemName") : str(item, "itemName");
	}

	private static String typeName(String type) {
		switch (type) {
		case "1": return "单选题";
		case "2": return "多选题";
		case "3": return "填空题";
		case "4": return "问答题";
		case "6": return "矩阵题";
		default: return "排序题";
		}
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h2>"
				+ esc(title) + "</h2>" + body + "</body></html>";
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static List<JsonObject> toObjects(JsonArray array) {
		List<JsonObject> list = new ArrayList<>();
		if (array != null) {
			for (JsonElement e : array)
				list.add(e.getAsJsonObject());
		}
		return list;
	}

	private static String str(JsonObject o, String field) {
		return o != null && o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
	}

	private static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}
