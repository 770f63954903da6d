/*
 * Part of the stand-in back end (see StubServer): the ad SDK's ad server: ad config, creatives, downloads, share uploads and pings.
 */
package stubserver;

final class AdServer {
	private AdServer() {
	}

	static void register(StubServer server) {
	}
}
