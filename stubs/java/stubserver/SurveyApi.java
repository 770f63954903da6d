/*
 * Part of the stand-in back end (see StubServer): taking surveys: details, answers, comments, favourites, hot activities, share records.
 */
package stubserver;

final class SurveyApi {
	private SurveyApi() {
	}

	static void register(StubServer server) {
	}
}
