/*
 * Part of the stand-in back end (see StubServer): taking surveys: details, answers, comments, favourites, hot activities, share records.
 */
package stubserver;

import com.google.gson.JsonObject;

final class SurveyApi {
	private SurveyApi() {
	}

	static void register(StubServer server) {
		// The answers of a survey or the vote of a poll: {id, startTime, endTime, userType, userId, terminal,
		// questions:[{questionId, questionType, items:[{itemId, textContent}]}]}. One participation per user
		// and subject; an ended subject (survey status "2", poll status "4") takes none; a survey's points once.
		server.on("android/subjectSubmit", request -> {
			JsonObject subject = server.store.find("subjects", "id", request.param("id"));
			if (subject == null || request.json == null || !request.json.has("questions"))
				return server.reply(-1, "提交的内容不正确");
			JsonObject user = server.store.find("users", "id", request.param("userId"));
			if (user == null)
				return server.reply(-1, "请先登录");
			String status = subject.get("status").getAsString();
			boolean poll = "3".equals(subject.get("tradeId").getAsString());
			if (poll ? "4".equals(status) : "2".equals(status))
				return server.reply(-1, poll ? "投票已结束" : "调查已结束");
			for (com.google.gson.JsonElement e : server.store.list("participations")) {
				JsonObject p = e.getAsJsonObject();
				if (p.get("subjectId").getAsString().equals(request.param("id"))
						&& p.get("userId").getAsString().equals(request.param("userId")))
					return server.reply(-1, poll ? "您已经投过票了" : "您已经参与过了");
			}
			JsonObject participation = new JsonObject();
			participation.addProperty("subjectId", request.param("id"));
			participation.addProperty("userId", request.param("userId"));
			participation.addProperty("time", server.now());
			participation.add("questions", request.json.get("questions"));
			server.store.list("participations").add(participation);
			if (!poll) {
				int jf = Integer.parseInt(user.get("jf").getAsString()) + Integer.parseInt(subject.get("jf").getAsString());
				user.addProperty("jf", String.valueOf(jf));
			}
			return server.reply(0, "");
		});
	}
}
