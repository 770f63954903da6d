/*
 * Part of the stand-in back end (see StubServer): points and prizes: phone credit, prize orders and addresses, records, the shake check-in.
 */
package stubserver;

final class PointsApi {
	private PointsApi() {
	}

	static void register(StubServer server) {
	}
}
