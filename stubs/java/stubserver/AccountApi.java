/*
 * Part of the stand-in back end (see StubServer): accounts: login, register, password recovery and change, the companion app's sign-on.
 */
package stubserver;

final class AccountApi {
	private AccountApi() {
	}

	static void register(StubServer server) {
		server.seed("users.json");
	}
}
