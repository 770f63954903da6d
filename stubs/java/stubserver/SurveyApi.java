/*
 * Part of the stand-in back end (see StubServer): taking surveys: details, answers, comments, favourites, hot activities, share records.
 */
package stubserver;

final class SurveyApi {
	private SurveyApi() {
	}

	static void register(StubServer server) {
		// Minimal stand-in written by issue 11 for its banner tests; the surveys module's own version replaces it
		server.on("ios/getUrl", request -> {
			com.google.gson.JsonObject reply = server.reply(0, "");
			reply.addProperty("isShow", "1");
			return reply;
		});
	}
}
