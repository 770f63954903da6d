/*
 * Part of the stand-in back end (see StubServer): polls: details, votes, creating, my polls, ending a poll.
 * A poll is a record of "subjects" with tradeId "3" (status "3" open, "4" ended; voteType "1" text, "2" pictures);
 * its votes are the "participations" records (one per user, written by android/subjectSubmit), from which the
 * counts and "participate" are computed.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class VoteApi {
	static final String TRADE_ID = "3";
	static final String OPEN = "3";
	static final String ENDED = "4";
	/** The fewest and the most options a poll may have. */
	static final int MIN_OPTIONS = 2;
	static final int MAX_OPTIONS = 14;

	private VoteApi() {
	}

	static void register(StubServer server) {
		// ?voteId&userId: the poll with its counts; participate "1" when this user has voted.
		server.on("ios/voteDeatil", request -> {
			JsonObject poll = poll(server, request.param("voteId"));
			if (poll == null)
				return server.reply(-1, "投票不存在");
			return detail(server, poll, request.param("userId"));
		});

		// ?voteImage=yes; the poll as a JSON body {title, overview, userId, type "1" single | "2" multiple,
		// items:[{itemName}]}, or multipart: that JSON in the field "title" with items[].imagePath, and one
		// file part per option named by its imagePath.
		server.on("ios/createVote", request -> {
			boolean multipart = !request.files.isEmpty() || request.json == null;
			JsonObject vote = multipart ? parse(request.param("title")) : request.json;
			if (vote == null)
				return server.reply(-1, "投票数据格式不正确");
			String userId = text(vote, "userId");
			if (server.store.find("users", "id", userId) == null)
				return server.reply(-1, "请先登录");
			if (text(vote, "title").trim().isEmpty())
				return server.reply(-1, "请输入标题");
			JsonArray options = vote.has("items") ? vote.getAsJsonArray("items") : new JsonArray();
			if (options.size() < MIN_OPTIONS || options.size() > MAX_OPTIONS)
				return server.reply(-1, "投票选项为" + MIN_OPTIONS + "到" + MAX_OPTIONS + "个");
			int pictures = 0;
			for (JsonElement e : options) {
				JsonObject option = e.getAsJsonObject();
				if (text(option, "itemName").isEmpty())
					return server.reply(-1, "请添加选项题目");
				if (request.files.containsKey(text(option, "imagePath")))
					pictures++;
			}
			if (pictures != 0 && pictures != options.size())
				return server.reply(-1, "请添加图片");
			boolean multi = "2".equals(text(vote, "type"));
			String id = server.store.nextId("subjects");
			String date = server.now().substring(0, 8);
			JsonArray items = new JsonArray();
			for (int i = 0; i < options.size(); i++) {
				JsonObject option = options.get(i).getAsJsonObject();
				JsonObject item = new JsonObject();
				item.addProperty("itemId", id + String.format("%02d", i + 1));
				item.addProperty("itemName", text(option, "itemName"));
				item.addProperty("img", pictures == 0 ? ""
						: server.upload(id + "_" + (i + 1) + ".png", request.files.get(text(option, "imagePath")).bytes));
				items.add(item);
			}
			JsonObject info = new JsonObject();
			info.addProperty("questionId", id + "0");
			info.addProperty("allowMulti", multi ? "true" : "false");
			info.addProperty("min_num", "1");
			info.addProperty("limit_num", String.valueOf(multi ? options.size() : 1));
			JsonObject question = new JsonObject();
			question.add("info", info);
			question.add("items", items);
			JsonObject survey = new JsonObject();
			survey.addProperty("id", id);
			survey.addProperty("zxTitle", text(vote, "title"));
			survey.addProperty("title", text(vote, "title"));
			survey.addProperty("desc", text(vote, "overview"));
			survey.addProperty("startTime", date);
			survey.addProperty("status", OPEN);
			JsonObject poll = new JsonObject();
			poll.addProperty("tradeId", TRADE_ID);
			poll.addProperty("userId", userId);
			poll.addProperty("status", OPEN);
			poll.addProperty("jf", "0");
			poll.addProperty("attention", "0");
			poll.addProperty("img", "/pic/poll.png");
			poll.addProperty("voteType", pictures == 0 ? "1" : "2");
			poll.addProperty("beginTime", date);
			poll.add("survey", survey);
			JsonArray questions = new JsonArray();
			questions.add(question);
			poll.add("question", questions);
			server.store.add("subjects", poll);
			JsonObject reply = server.reply(0, "");
			reply.addProperty("id", id);
			return reply;
		});

		// ?pageSize&currentPage&userId&userStatus (3 open, 4 ended)&tradeId=3: the user's own polls, newest first.
		server.on("ios/myVoteList", request -> {
			List<JsonObject> polls = myPolls(server, request.param("userId"), request.param("userStatus"), 0);
			int size = number(request.param("pageSize"), 10);
			int page = Math.max(1, number(request.param("currentPage"), 1));
			JsonObject reply = server.reply(0, "");
			reply.addProperty("totalSize", String.valueOf(polls.size()));
			reply.addProperty("totalPage", String.valueOf((polls.size() + size - 1) / size));
			reply.add("surveyList", rows(server, polls.subList(Math.min(polls.size(), (page - 1) * size),
					Math.min(polls.size(), page * size))));
			return reply;
		});

		// ?userId&userStatus&tradeId=3&maxSubjectId: the user's polls of that tab newer than maxSubjectId;
		// totalSize counts the tab's other polls, so that the screen's totalSize + new rows is the tab's total.
		server.on("api/newMyvote", request -> {
			String userId = request.param("userId");
			String status = request.param("userStatus");
			List<JsonObject> all = myPolls(server, userId, status, 0);
			List<JsonObject> newer = myPolls(server, userId, status, number(request.param("maxSubjectId"), 0));
			int rest = all.size() - newer.size();
			JsonObject reply = server.reply(0, "");
			reply.addProperty("totalSize", String.valueOf(rest));
			reply.addProperty("totalPage", String.valueOf((all.size() + 9) / 10));
			reply.add("surveyList", rows(server, newer));
			return reply;
		});

		// ?subjectId&status=4 with the body {"userId"}: its creator ends ("adopts and ends") an open poll.
		server.on("api/updateVoteStatus", request -> {
			JsonObject poll = poll(server, request.param("subjectId"));
			if (poll == null)
				return server.reply(-1, "投票不存在");
			if (!poll.get("userId").getAsString().equals(request.param("userId")))
				return server.reply(-1, "只能结束自己发起的投票");
			if (!ENDED.equals(request.param("status")))
				return server.reply(-1, "投票状态不正确");
			if (ENDED.equals(poll.get("status").getAsString()))
				return server.reply(-1, "投票已结束");
			poll.addProperty("status", ENDED);
			poll.getAsJsonObject("survey").addProperty("status", ENDED);
			return server.reply(0, "");
		});
	}

	/** The poll (tradeId 3) with this id, or null. */
	static JsonObject poll(StubServer server, String id) {
		JsonObject subject = server.store.find("subjects", "id", id);
		return subject != null && TRADE_ID.equals(subject.get("tradeId").getAsString()) ? subject : null;
	}

	/** The detail answer: the stored poll with each option's count and the user's participate flag. */
	private static JsonObject detail(StubServer server, JsonObject poll, String userId) {
		String id = poll.get("id").getAsString();
		boolean voted = false;
		List<Set<String>> votes = new ArrayList<>();
		for (JsonElement e : server.store.list("participations")) {
			JsonObject p = e.getAsJsonObject();
			if (!p.get("subjectId").getAsString().equals(id))
				continue;
			voted |= p.get("userId").getAsString().equals(userId);
			Set<String> chosen = new HashSet<>();
			for (JsonElement q : p.getAsJsonArray("questions")) {
				for (JsonElement item : q.getAsJsonObject().getAsJsonArray("items")) {
					chosen.add(item.getAsJsonObject().get("itemId").getAsString());
				}
			}
			votes.add(chosen);
		}
		JsonObject survey = poll.getAsJsonObject("survey").deepCopy();
		survey.addProperty("status", poll.get("status").getAsString());
		survey.addProperty("voteType", poll.get("voteType").getAsString());
		survey.addProperty("participate", voted ? "1" : "0");
		JsonArray questions = poll.getAsJsonArray("question").deepCopy();
		for (JsonElement q : questions) {
			for (JsonElement e : q.getAsJsonObject().getAsJsonArray("items")) {
				JsonObject item = e.getAsJsonObject();
				String itemId = item.get("itemId").getAsString();
				int count = 0;
				for (Set<String> chosen : votes) {
					if (chosen.contains(itemId))
						count++;
				}
				item.addProperty("countItems", String.valueOf(count));
				item.addProperty("img", server.url(item.get("img").getAsString()));
			}
		}
		JsonObject reply = server.reply(0, "");
		reply.add("survey", survey);
		reply.add("question", questions);
		return reply;
	}

	/** The user's polls in this state with an id above minId, newest first. */
	private static List<JsonObject> myPolls(StubServer server, String userId, String status, int minId) {
		List<JsonObject> polls = new ArrayList<>();
		for (JsonElement e : server.store.list("subjects")) {
			JsonObject s = e.getAsJsonObject();
			if (TRADE_ID.equals(s.get("tradeId").getAsString()) && !userId.isEmpty()
					&& userId.equals(s.get("userId").getAsString()) && status.equals(s.get("status").getAsString())
					&& s.get("id").getAsInt() > minId)
				polls.add(s);
		}
		polls.sort((a, b) -> Integer.compare(b.get("id").getAsInt(), a.get("id").getAsInt()));
		return polls;
	}

	/** List rows as the poll lists read them: id, title, desc, img (absolute), attention, voteType. */
	private static JsonArray rows(StubServer server, List<JsonObject> polls) {
		JsonArray rows = new JsonArray();
		for (JsonObject poll : polls) {
			JsonObject row = new JsonObject();
			row.addProperty("id", poll.get("id").getAsString());
			row.addProperty("title", poll.getAsJsonObject("survey").get("title").getAsString());
			row.addProperty("desc", poll.getAsJsonObject("survey").get("desc").getAsString());
			row.addProperty("img", server.url(poll.get("img").getAsString()));
			row.addProperty("attention", poll.get("attention").getAsString());
			row.addProperty("voteType", poll.get("voteType").getAsString());
			rows.add(row);
		}
		return rows;
	}

	private static JsonObject parse(String text) {
		try {
			JsonElement json = JsonParser.parseString(text);
			return json.isJsonObject() ? json.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String text(JsonObject json, String field) {
		return json.has(field) && !json.get(field).isJsonNull() ? json.get(field).getAsString() : "";
	}

	private static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}
