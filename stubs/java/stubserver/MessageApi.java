/*
 * Part of the stand-in back end (see StubServer): messages and services: push, new-survey count, messages, version check and APK, feedback.
 */
package stubserver;

final class MessageApi {
	private MessageApi() {
	}

	static void register(StubServer server) {
	}
}
