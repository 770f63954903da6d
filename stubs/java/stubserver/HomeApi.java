/*
 * Part of the stand-in back end (see StubServer): the home pages: the app's ad feed, the recommended surveys, the survey and poll lists.
 */
package stubserver;

final class HomeApi {
	private HomeApi() {
	}

	static void register(StubServer server) {
		server.seed("subjects.json");
	}
}
