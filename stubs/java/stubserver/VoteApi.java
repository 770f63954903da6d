/*
 * Part of the stand-in back end (see StubServer): polls: details, votes, creating, my polls, ending a poll.
 */
package stubserver;

final class VoteApi {
	private VoteApi() {
	}

	static void register(StubServer server) {
	}
}
