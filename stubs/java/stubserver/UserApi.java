/*
 * Part of the stand-in back end (see StubServer): the user's own pages: profile, avatar, phone binding, check-in state, WeChat award.
 */
package stubserver;

final class UserApi {
	private UserApi() {
	}

	static void register(StubServer server) {
	}
}
