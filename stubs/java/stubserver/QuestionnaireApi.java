/*
 * Part of the stand-in back end (see StubServer): creating questionnaires and their questions.
 */
package stubserver;

final class QuestionnaireApi {
	private QuestionnaireApi() {
	}

	static void register(StubServer server) {
	}
}
